/*
 * Writes a GraphApiException under Jackson 2 as an outer object holding an "error" object with
 * message, type and code. The generator calls are the same, in the same order, as in the Jackson 1
 * serializer, so both produce identical text.
 */
package de.renlavex.facebook;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * This is the Jackson 2 counterpart of the Jackson 1 serializer and writes exactly the same body
 * shape.
 */
public class GraphApiExceptionJackson2Serializer
  extends StdSerializer<GraphApiException>
{
  public GraphApiExceptionJackson2Serializer()
  {
    // Passing the class sets handledType(), which lets this serializer be registered for
    // GraphApiException without naming the type again.
    super(GraphApiException.class);
  }


  @Override
  public void serialize(
      GraphApiException value,
      JsonGenerator jgen,
      SerializerProvider provider)
    throws IOException
  {
    jgen.writeStartObject();
    jgen.writeObjectFieldStart("error");
    jgen.writeStringField("message", value.getMessage());
    jgen.writeStringField("type", value.getType());
    jgen.writeNumberField("code", value.getCode());
    // The first end call closes "error" and the second closes the outer object.
    jgen.writeEndObject();
    jgen.writeEndObject();
  }
}
