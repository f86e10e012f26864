/*
 * Code 100 error of type GraphMethodException with a fixed message.
 */
package de.renlavex.facebook;

public class UnsupportedGetRequestException extends GraphMethodException
{
  public UnsupportedGetRequestException()
  {
    super("Unsupported get request.", 100);
  }
}
