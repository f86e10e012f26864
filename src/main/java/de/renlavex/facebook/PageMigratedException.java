/*
 * Code 21 error that takes the old and new page IDs from its message when constructed.
 */
package de.renlavex.facebook;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageMigratedException extends OAuthException
{
  /**
   * find lets the sentence sit anywhere in the message. For example, "Page ID 12 was migrated to
   * page ID 34" gives 12 and 34.
   */
  private static final Pattern pattern = Pattern
    .compile("Page ID ([0-9]+) was migrated to page ID ([0-9]+)");

  private final Long oldId;
  private final Long newId;

  public PageMigratedException(String message)
  {
    super(message, 21);

    Matcher matcher = pattern.matcher(message);
    // Construction fails with a RuntimeException if the sentence is missing.
    if (!matcher.find())
      throw new RuntimeException("Could not parse migration-error: " + message);

    oldId = Long.parseLong(matcher.group(1));
    newId = Long.parseLong(matcher.group(2));
  }

  public Long getOldId()
  {
    return oldId;
  }

  public Long getNewId()
  {
    return newId;
  }
}
