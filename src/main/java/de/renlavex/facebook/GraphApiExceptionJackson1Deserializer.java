/*
 * Reads a Graph API error body shaped {"error":{"message":...,"type":...,"code":...}} with the
 * Jackson 1 streaming parser and builds the matching exception. Any other shape returns null
 * rather than throwing, so the caller can treat the body as some other error.
 */
package de.renlavex.facebook;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class GraphApiExceptionJackson1Deserializer
  extends JsonDeserializer<GraphApiException>
{
  @Override
  public GraphApiException deserialize(JsonParser jp, DeserializationContext ctxt)
    throws IOException, JsonProcessingException
  {
    JsonToken t;

    // The parser must already be on the outer object's opening brace, as it is for a root value.
    t = jp.getCurrentToken();
    if (t!= JsonToken.START_OBJECT)
      return null;

    t = jp.nextToken();
    if (t != JsonToken.FIELD_NAME)
      return null;

    // The outer name must match exactly, while the inner names ignore letter case.
    if (!jp.getCurrentName().equals("error"))
      return null;

    t = jp.nextToken();
    if (t!= JsonToken.START_OBJECT)
      return null;

    String message = null;
    String type = null;
    Integer code = null;

    t = jp.nextToken();
    // Accepts only message, type and code, in any order, and a repeat keeps the last value. Any
    // other field or value type returns null. The parser moves past each value, so the loop stops
    // on the closing brace.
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

    // All three are required. For example, message and type without code give null.
    if (message == null || type == null || code == null)
      return null;

    // Codes 1, 2, 100 and 613 get subclasses with their own fixed message. Code 21 keeps the
    // parsed message and throws if the two page IDs are not in it.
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
