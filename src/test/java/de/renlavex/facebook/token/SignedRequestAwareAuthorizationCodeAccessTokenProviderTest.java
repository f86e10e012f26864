/*
 * Checks SignedRequestAwareAuthorizationCodeAccessTokenProvider on its own. A request carrying a
 * validly signed signed_request parameter must yield the token described by its payload, and any
 * other request must end in UserRedirectRequiredException. signedRequest builds the input and is
 * shared with FacebookUtilsTest.
 */
package de.renlavex.facebook.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.springframework.security.oauth2.client.resource.UserRedirectRequiredException;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

public class SignedRequestAwareAuthorizationCodeAccessTokenProviderTest
{
  private static final String SECRET = "s3cret";


  /**
   * Signs the payload as Facebook does: URL-safe Base64 without padding, HMAC-SHA256 over the
   * encoded payload.
   */
  public static String signedRequest(String payload, String secret) throws Exception
  {
    // Unpadded URL-safe Base64 matters here, because the HMAC is computed over exactly this
    // encoded text rather than over the raw JSON.
    String data = Base64.encodeBase64URLSafeString(payload.getBytes(StandardCharsets.UTF_8));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    byte[] signature = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    // The signature comes first and the payload second, joined by a single dot.
    return Base64.encodeBase64URLSafeString(signature) + "." + data;
  }

  private OAuth2AccessToken obtain(String signedRequest)
  {
    SignedRequestAwareAuthorizationCodeAccessTokenProvider provider =
      new SignedRequestAwareAuthorizationCodeAccessTokenProvider();
    // Test requests signed with this same secret pass the check, and one signed with any other
    // secret fails it.
    provider.setSecret(SECRET);
    // null gives a request with no parameters at all, covering the case where no signed request
    // was sent.
    DefaultAccessTokenRequest request = signedRequest == null
      ? new DefaultAccessTokenRequest()
      : new DefaultAccessTokenRequest(
          Collections.singletonMap("signed_request", new String[] { signedRequest }));
    return provider.obtainAccessToken(new AuthorizationCodeResourceDetails(), request);
  }


  @Test
  public void rethrowsTheRedirectWithoutAValidSignedRequest() throws Exception
  {
    String token = "\"oauth_token\":\"tok\",\"expires\":1900000000,\"user_id\":\"1\"";
    // In order, the inputs are: no parameter, a value without a dot-separated signature, a wrong
    // secret, no algorithm field, and no oauth_token. Each must fall back to the redirect.
    String[] requests = {
      null,
      "not a signed request",
      signedRequest("{\"algorithm\":\"HMAC-SHA256\"," + token + "}", "wrong"),
      signedRequest("{" + token + "}", SECRET),
      signedRequest("{\"algorithm\":\"HMAC-SHA256\",\"expires\":1900000000}", SECRET),
    };
    for (String request : requests)
    {
      try
      {
        obtain(request);
        fail("expected the redirect for " + request);
      }
      catch (UserRedirectRequiredException expected) {}
    }
  }

  @Test
  public void givesTheTokenWithoutUserData() throws Exception
  {
    OAuth2AccessToken token = obtain(signedRequest(
        "{\"algorithm\":\"HMAC-SHA256\",\"issued_at\":1700000000,\"expires\":1900000000,"
        + "\"oauth_token\":\"tok\",\"user_id\":\"7\"}",
        SECRET));
    assertEquals("tok", token.getValue());
    // expires and issued_at arrive in seconds and come back as Dates in milliseconds: 1900000000
    // becomes 1900000000000.
    assertEquals(new Date(1900000000000l), token.getExpiration());
    assertEquals("7", token.getAdditionalInformation().get("user_id"));
    assertEquals(new Date(1700000000000l), token.getAdditionalInformation().get("issued_at"));
    // When the payload has no user object, no user entry is added to the additional information.
    assertFalse(token.getAdditionalInformation().containsKey("user"));
  }

  @Test
  public void addsAgeMaxAppDataAndPageWhenPresent() throws Exception
  {
    OAuth2AccessToken token = obtain(signedRequest(
        "{\"algorithm\":\"HMAC-SHA256\",\"issued_at\":1700000000,\"expires\":1900000000,"
        + "\"oauth_token\":\"tok\",\"user_id\":\"7\",\"app_data\":\"hello\","
        + "\"user\":{\"country\":\"de\",\"locale\":\"de_DE\",\"age\":{\"min\":18,\"max\":20}},"
        + "\"page\":{\"id\":\"99\",\"liked\":false,\"admin\":true}}",
        SECRET));
    Map<String, Object> info = token.getAdditionalInformation();
    // age.max and age.min become age_max and age_min in the user map, and app_data is passed
    // through as given.
    assertEquals(20, ((Map)info.get("user")).get("age_max"));
    assertEquals(18, ((Map)info.get("user")).get("age_min"));
    assertEquals("hello", info.get("app_data"));
    assertEquals(Map.of("id", "99", "liked", false, "admin", true), info.get("page"));
  }
}
