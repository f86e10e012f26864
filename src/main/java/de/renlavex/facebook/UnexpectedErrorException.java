/*
 * Code 2 error with a fixed message in place of the parsed one.
 */
package de.renlavex.facebook;

public class UnexpectedErrorException extends OAuthException
{
  public UnexpectedErrorException()
  {
    super(
        "An unexpected error has occurred. Please retry your request later.",
        2);
  }
}
