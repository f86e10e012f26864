package de.renlavex.facebook.exceptions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.common.exceptions.OAuth2Exception;

/**
 * Base of all exceptions built from a Graph API error body. create picks the subclass by the
 * numeric error code.
 */
public class
	GraphApiException
 extends OAuth2Exception
{
  public static enum
		Type
  {
    OAuthException,
    GraphMethodException;
  }

  final static Logger LOG =
	  LoggerFactory.getLogger(
		  GraphApiException.class);

  final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  static
  {
    // Error bodies arrive wrapped as {"error": {...}}. Unwrapping on read and wrapping on write
    // keeps toString in the same shape as the response. Fractional numbers are rejected for the
    // integer fields instead of being truncated.
    OBJECT_MAPPER.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
    OBJECT_MAPPER.configure(DeserializationFeature.ACCEPT_FLOAT_AS_INT, false);
    OBJECT_MAPPER.configure(SerializationFeature.WRAP_ROOT_VALUE, true);
  }

  /**
   * The root name must match the "error" wrapper that UNWRAP_ROOT_VALUE strips.
   */
  @JsonRootName("error")
  @JsonPropertyOrder(
  {
    "message",
    "type",
    "code",
    "error_subcode",
    "error_user_title",
    "error_user_msg",
    "fbtrace_id"
  })
  public static class FacebookErrorMessage
  {
    @JsonProperty("message")
	String message;
    @JsonProperty("type")
	String type;
    @JsonProperty("code")
	Integer code;
    @JsonProperty("error_subcode")
	Integer subCode;
    @JsonProperty("error_user_title")
	String userTitle;
    @JsonProperty("error_user_msg")
	String userMessage;
    @JsonProperty("fbtrace_id")
	String traceId;
  }

  public static GraphApiException
  	create(InputStream in)
  		throws IOException,JsonParseException,JsonMappingException
  {
	return create(
	    OBJECT_MAPPER.readValue(in, FacebookErrorMessage.class));
  }

  public static GraphApiException
  	create(byte[] message)
  		throws IOException,JsonParseException,JsonMappingException
  {
	return create(
      OBJECT_MAPPER.readValue(message, FacebookErrorMessage.class));
  }

  // TODO generieren?
  public static GraphApiException
    create(FacebookErrorMessage error)
  {
    // Codes without a case fall through to UnmappedErrorException, so a parsed error always yields
    // some GraphApiException. Code 21 can still throw from the PageMigratedException constructor.
    switch (error.code)
    {
	  case 1:
		return new UnknownErrorException(error);
	  case 2:
		return new UnexpectedErrorException(error);
	  case 100:
		return new UnsupportedGetRequestException(error);
	  case 21:
		return  new PageMigratedException(error);
	  case 104:
		return  new AccessTokenRequiredException(error);
	  case 613:
		return  new RateExceededException(error);
	  case 2200:
		return  new CallbackVerificationFailedException(error);
	  default:
	    LOG.info("unmapped error: {}", error);
		return new UnmappedErrorException(error);
    }
  }

  private final FacebookErrorMessage error;
 
  /**
   * The Graph API message becomes the exception message.
   */
  protected GraphApiException(FacebookErrorMessage error)
  {
	super(error.message);
	this.error = error;
  }

  /**
   * Type of the error.
   * 
   * @return Type der Fehlermeldung. Nicht jede Fehlermeldung hat einen
   * Type.
   */

  public Type
  	getType() { return error.type == null ? null : Type.valueOf(error.type); }

  /**
   * Error code.
   * 
   * @return Fehlercode der Meldung. Nicht jede Fehlermeldung hat einen
   * Fehlercode.
   */

  public Integer
  	getCode() { return error.code; }

  /**
   * Error subcode.
   * 
   * @return Error-Subcode, wenn die Fehlermeldung einen hat. Wenn nicht, 
   * {@code null}.
   */

  public Integer
    getSubCode() { return error.subCode; }

  /**
   * Client-taugliche Überschrift.
   * 
   * @return Text, der verwendet werden kann, wenn die Fehlermeldung in einem
   * Client-Dialog erscheint. Wenn kein Client-tauglicher Titel geliefert wurde,
   * ist dieser Wert {@code null}.
   */

  public String
    getUserTitle() { return error.userTitle; }

  /**
   * Client-taugliche Fehlermeldung.
   * 
   * @return Text, der verwendet werden kann, wenn die Fehlermeldung in einem
   * Client-Dialog erscheint.
   */

  public String
    getUserMessage() { return error.userMessage; }

  /**
   * Trace-ID
   * 
   * @return Trace-ID der Meldung. Fehlermeldungen, die von Facebook zurück
   * kommen, haben immer einen Trace-ID.
   */

  public String
    getTraceId() { return error.traceId; }

  
  /**
   * Writes the error back as JSON wrapped in "error". On failure it returns the Jackson message,
   * so toString does not throw a JsonProcessingException.
   */
  @Override
  public String
  	toString()
  {
    try
	{
      return OBJECT_MAPPER.writeValueAsString(error);
	}
    catch (JsonProcessingException e)
	{
	  LOG.error("could not convert message into JSON: {}", e);
	  return e.getMessage();
	}
  }
}
