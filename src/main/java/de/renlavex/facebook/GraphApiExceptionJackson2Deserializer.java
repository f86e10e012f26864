/*
 * Jackson 2 version of the error-body reader. It walks the same tokens and applies the same rules.
 * It returns null for anything that is not the nested error object, so callers can fall back to
 * other error handling.
 */
package de.renlavex.facebook;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class GraphApiExceptionJackson2Deserializer
  extends StdDeserializer<GraphApiException>
{
  /**
   * StdDeserializer needs the handled type, which here is GraphApiException.
   */
  public GraphApiExceptionJackson2Deserializer()
  {
    super(GraphApiException.class);
  }


  @Override
  public GraphApiException deserialize(JsonParser jp, DeserializationContext ctxt)
    throws IOException, JsonProcessingException
  {
    JsonToken t;

    // Works only when the current token opens the outer object.
    t = jp.getCurrentToken();
    if (t!= JsonToken.START_OBJECT)
      return null;

    t = jp.nextToken();
    if (t != JsonToken.FIELD_NAME)
      return null;

    // The single outer field must be named "error" exactly; anything else gives null.
    if (!jp.getCurrentName().equals("error"))
      return null;

    t = jp.nextToken();
    if (t!= JsonToken.START_OBJECT)
      return null;

    String message = null;
    String type = null;
    Integer code = null;

    t = jp.nextToken();
    // Each inner field is a string message, a string type or an integer code, with
    // case-insensitive names. The first unexpected name or value type ends parsing with null. The
    // loop ends at the inner closing brace.
    while (t == JsonToken.FIELD_NAME)
    {
      String fieldName = jp.getCurrentName();
      t = jp.nextToken();
      switch (t)
      {
	case VALUE_STRING:
	  switch (fieldName.toLowerCase())
	  {
	    case "message":
	      message = jp.getText();
	      t = jp.nextToken();
	      break;
	    case "type":
	      type = jp.getText();
	      t = jp.nextToken();
	      break;
	    default:
	      return null;
	  }
	  break;
	case VALUE_NUMBER_INT:
	  if (!fieldName.equalsIgnoreCase("code"))
	    return null;
	  code = jp.getValueAsInt();
	  t = jp.nextToken();
	  break;
	default:
	  return null;
      }
    }

    // A missing field gives null, so a body like {"error":{"message":"x","code":5}} is not
    // converted.
    if (message == null || type == null || code == null)
      return null;

    // Known codes get dedicated subclasses, and every other code gets a plain GraphApiException
    // with the parsed values.
    switch (code)
    {
      case 1:
        return new UnknownErrorException();
      case 2:
        return new UnexpectedErrorException();
      case 21:
        return new PageMigratedException(message);
      case 100:
        return new UnsupportedGetRequestException();
      case 613:
        return new RateExceededException();
    }

    return new GraphApiException(message, type, code);
  }
}
