package de.renlavex.facebook;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;

/**
 * {@link RuntimeException} containing details of any error,
 * that is returned by the Facebook Graph API.
 * <br/>
 * Custom serializers and deserializers are provided
 * for Jackson 1 and for Jackson 2, to
 * properly serialize/deserialize the nested error-body, returned by
 * Facebook in the case of an error.
 *
 * @see GraphApiExceptionJackson1Deserializer
 * @see GraphApiExceptionJackson1Serializer
 * @see GraphApiExceptionJackson2Deserializer
 * @see GraphApiExceptionJackson2Serializer
 */
@JsonSerialize(using=GraphApiExceptionJackson1Serializer.class)
@JsonDeserialize(using=GraphApiExceptionJackson1Deserializer.class)
@com.fasterxml.jackson.databind.annotation.JsonSerialize(using=GraphApiExceptionJackson2Serializer.class)
@com.fasterxml.jackson.databind.annotation.JsonDeserialize(using=GraphApiExceptionJackson2Deserializer.class)
public class GraphApiException extends OAuth2Exception
{
  private final String type;
  private final int code;
  /**
   * Zero means it was never set. getHttpErrorCode then falls back to the parent's value.
   */
  private int httpErrorCode;


  /**
   * The type and code come from the nested error object. The HTTP status is added later through
   * setHttpErrorCode.
   */
  public GraphApiException(String message, String type, int code)
  {
    super(message);
    this.type = type;
    this.code = code;
  }


  /**
   * Convenience getter.
   *
   * @return the value of the field "type" in the nested error-object,
   *         returned by the Facebook Graph API
   *
   * @see #toString
   */
  public String getType()
  {
    return type;
  }


  /**
   * Convenience getter.
   *
   * @return the value of the field "code" in the nested error-object,
   *         returned by the Facebook Graph API
   *
   * @see #toString
   */
  public int getCode()
  {
    return code;
  }


  @Override
  public int getHttpErrorCode()
  {
    // This reports the real response status once the error handler has set it.
    return httpErrorCode == 0 ? super.getHttpErrorCode() : httpErrorCode;
  }


  /**
   * Sets the HTTP status code of the response, that carried this error.
   */
  public void setHttpErrorCode(int httpErrorCode)
  {
    this.httpErrorCode = httpErrorCode;
  }


  /**
   * Rebuilds the nested error body in JSON-like form.
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("{error:{\"message\":\"");
    // Double quotes in the message and type are backslash-escaped. For example, say "x" becomes
    // say \"x\".
    builder.append(getMessage().replace("\"","\\\""));
    builder.append("\",\"type\":\"");
    builder.append(type.replace("\"","\\\""));
    builder.append("\",\"code\":");
    builder.append(code);
    builder.append("}}");
    return builder.toString();
  }
}
