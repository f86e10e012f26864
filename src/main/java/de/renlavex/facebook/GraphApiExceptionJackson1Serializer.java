/*
 * Turns a GraphApiException into JSON under Jackson 1. It writes an outer object holding an
 * "error" object, and fills that object from the exception's message, type and code getters. No
 * state is kept between calls.
 */
package de.renlavex.facebook;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes the nested body {"error":{"message":…,"type":…,"code":…}}, that
 * {@link GraphApiExceptionJackson1Deserializer} reads.
 */
public class GraphApiExceptionJackson1Serializer
  extends JsonSerializer<GraphApiException>
{
  @Override
  public void serialize(
      GraphApiException value,
      JsonGenerator jgen,
      SerializerProvider provider)
    throws IOException, JsonProcessingException
  {
    jgen.writeStartObject();
    jgen.writeObjectFieldStart("error");
    jgen.writeStringField("message", value.getMessage());
    jgen.writeStringField("type", value.getType());
    // The code goes out as a JSON number, so a reader sees 613 rather than "613".
    jgen.writeNumberField("code", value.getCode());
    // The first end call closes "error" and the second closes the outer object; leaving out either
    // would leave an object open in the generator.
    jgen.writeEndObject();
    jgen.writeEndObject();
  }
}
