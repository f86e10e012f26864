/*
 * Graph API error for code 21 that extracts the old and new page IDs from the message text.
 */
package de.renlavex.facebook.exceptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * Signalisiert, daß eine Seite zu einer anderen Page-ID migriert wurde.
 */

public class
	PageMigratedException
 extends OAuthException
{
  private static final Pattern pattern = Pattern.compile(
      "Page ID ([0-9]+) was migrated to page ID ([0-9]+)");

  private final Long oldId, newId;

  protected
	  PageMigratedException(GraphApiException.FacebookErrorMessage error)
  {
	super(error);

	// find accepts the pattern anywhere in the message: "Page ID 123 was migrated to page ID 456"
	// gives oldId 123 and newId 456. Without a match, the constructor throws a RuntimeException.
	Matcher matcher = pattern.matcher(error.message);
	if (!matcher.find())
	{
      String warning = "Could not parse migration-error: " + error.message;
      LOG.error(warning);
      throw new RuntimeException(warning);
	}
	oldId = Long.parseLong(matcher.group(1));
	newId = Long.parseLong(matcher.group(2));
  }

  public Long
  	getOldId() { return oldId; }

  public Long
  	getNewId() { return newId; }
}
