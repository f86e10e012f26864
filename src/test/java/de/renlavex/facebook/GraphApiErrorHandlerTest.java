/*
 * Checks the GraphApiErrorHandler of this package placed in front of an OAuth2ErrorHandler, and
 * the Jackson 1 and Jackson 2 mapping of GraphApiException. Every request goes through a new
 * RestTemplate bound to a mock server, and the thrown exception is caught and returned for
 * inspection. In the round trips, each Jackson generation reads back what it wrote itself. Bodies
 * of other shapes must read as null.
 */
package de.renlavex.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.client.http.OAuth2ErrorHandler;
import org.springframework.security.oauth2.common.exceptions.InsufficientScopeException;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class GraphApiErrorHandlerTest
{
  /**
   * Code 613 is the code that maps to RateExceededException here.
   */
  private static final String RATE_EXCEEDED =
    "{\"error\":{\"message\":\"slow down\",\"type\":\"OAuthException\",\"code\":613}}";


  /**
   * There is one default mapper per Jackson generation, and each one both writes and reads, so the
   * two formats are checked separately.
   */
  private final org.codehaus.jackson.map.ObjectMapper jackson1 =
    new org.codehaus.jackson.map.ObjectMapper();
  private final com.fasterxml.jackson.databind.ObjectMapper jackson2 =
    new com.fasterxml.jackson.databind.ObjectMapper();


  private RuntimeException get(HttpStatus status, String body)
  {
    RestTemplate template = new RestTemplate();
    // The OAuth2ErrorHandler gets null resource details. It only receives the responses that the
    // Graph handler does not take.
    template.setErrorHandler(new GraphApiErrorHandler(new OAuth2ErrorHandler(null)));
    MockRestServiceServer server = MockRestServiceServer.bindTo(template).build();
    server.expect(requestTo("http://graph.test/me"))
      .andRespond(withStatus(status).contentType(MediaType.APPLICATION_JSON).body(body));
    try
    {
      template.getForObject("http://graph.test/me", String.class);
    }
    catch (RuntimeException e)
    {
      return e;
    }
    // This line is reached only if the call returned normally, which counts as failure because
    // every case here sends an error status.
    throw new AssertionError("no exception");
  }


  @Test
  public void throwsTheMappedExceptionWithTheHttpStatus()
  {
    // Status 403 with code 613 still maps by code. The exception keeps the HTTP status apart from
    // the Graph code: 403 and 613.
    RuntimeException e = get(HttpStatus.FORBIDDEN, RATE_EXCEEDED);
    assertEquals(RateExceededException.class, e.getClass());
    assertEquals(403, ((GraphApiException)e).getHttpErrorCode());
    assertEquals(613, ((GraphApiException)e).getCode());
  }

  @Test
  public void leavesAnotherBodyToTheDelegate()
  {
    // A body without the nested error object is not read as a Graph error, so the delegate raises
    // Spring's client exception with status 400.
    RuntimeException e = get(HttpStatus.BAD_REQUEST, "{\"message\":\"other\"}");
    if (!(e instanceof HttpClientErrorException))
      fail("delegate not reached: " + e);
    assertEquals(400, ((HttpClientErrorException)e).getRawStatusCode());

    // the delegate still reads the body, so an OAuth2 error body gives its OAuth2Exception
    e = get(HttpStatus.FORBIDDEN, "{\"error\":\"insufficient_scope\",\"error_description\":\"needs email\"}");
    // The delegate reads the body itself, so an OAuth2 error body yields the matching
    // OAuth2Exception instead of a plain client error.
    assertEquals(InsufficientScopeException.class, e.getClass());
    assertEquals("needs email", e.getMessage());
  }

  @Test
  public void jackson1And2WriteAndReadBack() throws Exception
  {
    // The cases are a subclass built without arguments, a subclass built from a message, and the
    // base class with quotes in its message to exercise JSON escaping. assertReadsBack compares
    // classes, so reading must produce the subclass again.
    GraphApiException[] errors = {
      new RateExceededException(),
      new PageMigratedException("(#21) Page ID 1 was migrated to page ID 2."),
      new GraphApiException("other \"quoted\"", "SomeType", 4711),
    };
    for (GraphApiException error : errors)
    {
      assertReadsBack(error, jackson1.readValue(jackson1.writeValueAsString(error), GraphApiException.class));
      assertReadsBack(error, jackson2.readValue(jackson2.writeValueAsString(error), GraphApiException.class));
    }
  }

  @Test
  public void deserializersGiveNullForAnotherShapeOrAMissingField() throws Exception
  {
    // A body without an error object, one whose error object has no code, and one with an unknown
    // extra field must each read as null instead of throwing.
    String[] bodies = {
      "{\"other\":{}}",
      "{\"error\":{\"message\":\"m\",\"type\":\"t\"}}",
      "{\"error\":{\"message\":\"m\",\"type\":\"t\",\"code\":1,\"extra\":\"x\"}}",
    };
    for (String body : bodies)
    {
      assertNull(jackson1.readValue(body, GraphApiException.class));
      assertNull(jackson2.readValue(body, GraphApiException.class));
    }
  }


  /**
   * Compares the class and the three fields written to JSON. Nothing else on the exception is part
   * of the body.
   */
  private static void assertReadsBack(GraphApiException expected, GraphApiException actual)
  {
    assertEquals(expected.getClass(), actual.getClass());
    assertEquals(expected.getMessage(), actual.getMessage());
    assertEquals(expected.getType(), actual.getType());
    assertEquals(expected.getCode(), actual.getCode());
  }
}
