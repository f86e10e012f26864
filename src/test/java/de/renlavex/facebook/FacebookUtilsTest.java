/*
 * Checks how importing FacebookUtils changes an OAuth2RestTemplate bean supplied by the caller.
 * With only a clientSecret and a template, the template must take its token from the signed
 * request and turn a Graph error body into the matching exception. With an extra
 * AccessTokenProvider bean, the token chain must hold that bean first and the signed-request
 * provider second. Each test builds its own context in try-with-resources, so the context is
 * closed afterwards.
 */
package de.renlavex.facebook;

import static de.renlavex.facebook.token.SignedRequestAwareAuthorizationCodeAccessTokenProviderTest.signedRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;

import de.renlavex.facebook.exceptions.RateExceededException;
import de.renlavex.facebook.token.SignedRequestAwareAuthorizationCodeAccessTokenProvider;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.oauth2.client.DefaultOAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.token.AccessTokenProvider;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.security.oauth2.client.token.grant.implicit.ImplicitAccessTokenProvider;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;

public class FacebookUtilsTest
{
  /**
   * Signed in Caller with the same secret that the clientSecret bean returns, so the signature
   * check passes. issued_at and expires are in seconds, and the assertions expect them back as
   * Dates in milliseconds: 1900000000 becomes 1900000000000.
   */
  static final String PAYLOAD =
    "{\"algorithm\":\"HMAC-SHA256\",\"issued_at\":1700000000,\"expires\":1900000000,"
    + "\"oauth_token\":\"tok123\",\"user_id\":\"42\",\"user\":{\"country\":\"de\","
    + "\"locale\":\"de_DE\",\"age\":{\"min\":21}},\"page\":{\"id\":\"99\",\"liked\":true,\"admin\":false}}";

  /**
   * Plays the application's part: it imports FacebookUtils and supplies only the secret and the
   * template.
   */
  @Configuration
  @Import(FacebookUtils.class)
  static class Caller
  {
    @Bean
    public String clientSecret()
    {
      return "s3cret";
    }

    @Bean
    public OAuth2RestTemplate facebook() throws Exception
    {
      // The signed request goes in as the signed_request parameter of the access token request
      // held by DefaultOAuth2ClientContext.
      DefaultAccessTokenRequest request = new DefaultAccessTokenRequest(Collections.singletonMap(
          "signed_request", new String[] { signedRequest(PAYLOAD, "s3cret") }));
      return new OAuth2RestTemplate(
          new AuthorizationCodeResourceDetails(),
          new DefaultOAuth2ClientContext(request));
    }
  }

  /**
   * Adds one AccessTokenProvider bean on top of Caller, so the second test can see where a
   * caller's provider ends up in the chain.
   */
  @Configuration
  @Import(Caller.class)
  static class CallerWithProvider
  {
    @Bean
    public AccessTokenProvider implicit()
    {
      return new ImplicitAccessTokenProvider();
    }
  }


  @Test
  public void templateTurnsSignedRequestIntoTokenAndErrorsIntoExceptions()
  {
    try (AnnotationConfigApplicationContext context =
        new AnnotationConfigApplicationContext(Caller.class))
    {
      OAuth2RestTemplate template = context.getBean(OAuth2RestTemplate.class);
      OAuth2AccessToken token = template.getAccessToken();
      assertEquals("tok123", token.getValue());
      assertEquals(new Date(1900000000000l), token.getExpiration());
      Map<String, Object> info = token.getAdditionalInformation();
      assertEquals(new Date(1700000000000l), info.get("issued_at"));
      // The nested age object is flattened into the user map, so age {min:21} shows up as age_min
      // 21.
      assertEquals(Map.of("country", "de", "locale", "de_DE", "age_min", 21), info.get("user"));
      assertEquals(Map.of("id", "99", "liked", true, "admin", false), info.get("page"));
      assertEquals("42", info.get("user_id"));

      // The mock server is bound only after the token has been obtained, so it sees just the Graph
      // call below. It checks that the Bearer header carries the oauth_token from the payload.
      MockRestServiceServer server = MockRestServiceServer.bindTo(template).build();
      // Code 613 must surface as RateExceededException rather than Spring's client error, even at
      // status 400.
      server.expect(header("Authorization", "Bearer tok123")).andRespond(
          withStatus(HttpStatus.BAD_REQUEST).contentType(MediaType.APPLICATION_JSON).body(
              "{\"error\":{\"message\":\"slow\",\"type\":\"OAuthException\",\"code\":613}}"));
      try
      {
        template.getForObject("http://graph.test/me", String.class);
        fail("expected a RateExceededException");
      }
      catch (RateExceededException expected) {}
    }
  }

  @Test
  public void providerBeansReplaceTheDefaultChain()
  {
    try (AnnotationConfigApplicationContext context =
        new AnnotationConfigApplicationContext(CallerWithProvider.class))
    {
      // Reflection reads the template's accessTokenProvider field and then the list in that
      // object's chain field, so these field names tie the test to those classes' internals.
      Object chain = ReflectionTestUtils.getField(
          context.getBean(OAuth2RestTemplate.class), "accessTokenProvider");
      List<?> providers = (List<?>)ReflectionTestUtils.getField(chain, "chain");
      // Exactly two entries are expected: the caller's bean is not joined by the default
      // providers, and the signed-request provider follows it.
      assertEquals(2, providers.size());
      assertSame(context.getBean(AccessTokenProvider.class), providers.get(0));
      assertTrue(providers.get(1) instanceof SignedRequestAwareAuthorizationCodeAccessTokenProvider);
    }
  }
}
