/*
 * Checks the client package's GraphApiErrorHandler wrapped around Spring's
 * DefaultResponseErrorHandler, calling it directly with mock responses instead of through a
 * RestTemplate. Each Graph code must map to its class, with message, type, subcode and trace id
 * taken from the body. A page migration must yield both page ids. Bodies the handler does not take
 * must reach the parent with their status and body unchanged.
 */
package de.renlavex.facebook.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.renlavex.facebook.exceptions.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.client.MockClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestClientResponseException;

public class GraphApiErrorHandlerTest
{
  private final GraphApiErrorHandler handler =
    new GraphApiErrorHandler(new DefaultResponseErrorHandler());


  /**
   * Builds a complete Graph error body with subcode 7, a user title and message, and a trace id. A
   * mapped exception's toString must reproduce this exact string.
   */
  static String body(String message, String type, int code)
  {
    return "{\"error\":{\"message\":\"" + message + "\",\"type\":\"" + type + "\",\"code\":" + code
      + ",\"error_subcode\":7,\"error_user_title\":\"title\",\"error_user_msg\":\"msg\",\"fbtrace_id\":\"trace\"}}";
  }

  private Exception handle(String body, HttpStatus status) throws Exception
  {
    MockClientHttpResponse response =
      new MockClientHttpResponse(body.getBytes(StandardCharsets.UTF_8), status);
    // hasError is checked first, since a RestTemplate calls it before handleError.
    assertTrue(handler.hasError(response));
    try
    {
      handler.handleError(response);
    }
    catch (Exception e)
    {
      return e;
    }
    throw new AssertionError("handleError returned normally");
  }


  @Test
  public void mapsEachCodeToItsClass() throws Exception
  {
    // Code 4711 has no class of its own and falls to UnmappedErrorException; every other code
    // listed has a dedicated class.
    Object[][] cases = {
      { 1, UnknownErrorException.class },
      { 2, UnexpectedErrorException.class },
      { 100, UnsupportedGetRequestException.class },
      { 104, AccessTokenRequiredException.class },
      { 613, RateExceededException.class },
      { 2200, CallbackVerificationFailedException.class },
      { 4711, UnmappedErrorException.class },
    };
    for (Object[] c : cases)
    {
      String body = body("failed", "OAuthException", (Integer)c[0]);
      Exception e = handle(body, HttpStatus.BAD_REQUEST);
      assertEquals(c[1], e.getClass());
      GraphApiException error = (GraphApiException)e;
      assertEquals(c[0], error.getCode());
      assertEquals("failed", error.getMessage());
      assertEquals(GraphApiException.Type.OAuthException, error.getType());
      assertEquals(Integer.valueOf(7), error.getSubCode());
      assertEquals("trace", error.getTraceId());
      assertEquals(body, error.toString());
    }
  }

  @Test
  public void readsBothPageIdsOfAMigration() throws Exception
  {
    // Both ids are parsed from the message text, so 123 and 456 come back as Longs.
    PageMigratedException e = (PageMigratedException)handle(
        body("(#21) Page ID 123 was migrated to page ID 456.", "OAuthException", 21),
        HttpStatus.BAD_REQUEST);
    assertEquals(Long.valueOf(123), e.getOldId());
    assertEquals(Long.valueOf(456), e.getNewId());
  }

  @Test
  public void leavesEverythingElseToTheParentWithItsBody() throws Exception
  {
    // The second body has code 21 but no page ids in its message, and the third is code 613 at
    // status 403. Both go to the parent, so mapping here depends on the message and the status as
    // well as the code.
    String[] bodies = {
      "{\"message\":\"no graph error\"}",
      body("(#21) Page was migrated", "OAuthException", 21),
      body("failed", "OAuthException", 613),
    };
    HttpStatus[] statuses = {
      HttpStatus.BAD_REQUEST, HttpStatus.BAD_REQUEST, HttpStatus.FORBIDDEN
    };
    for (int i = 0; i < bodies.length; i++)
    {
      Exception e = handle(bodies[i], statuses[i]);
      if (!(e instanceof RestClientResponseException))
        fail("parent not reached for " + bodies[i] + ": " + e);
      assertEquals(statuses[i].value(), ((RestClientResponseException)e).getRawStatusCode());
      // The parent must still be able to read the full body after the handler has looked at it.
      assertEquals(bodies[i], ((RestClientResponseException)e).getResponseBodyAsString());
    }
  }
}
