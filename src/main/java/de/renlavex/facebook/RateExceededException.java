/*
 * Code 613 error with a fixed message in place of the parsed one.
 */
package de.renlavex.facebook;

public class RateExceededException extends OAuthException
{
  public RateExceededException()
  {
    super(
        "(#613) Calls to stream have exceeded the rate of 600 calls per 600 seconds.",
        613);
  }
}
