/*
 * Base for Graph API errors whose type is always GraphMethodException.
 */
package de.renlavex.facebook;

public abstract class GraphMethodException extends GraphApiException
{
  public GraphMethodException(String message, int code)
  {
    super(message, "GraphMethodException", code);
  }
}
