/*
 * Builds a Spring context from FacebookUtils plus two beans supplied by the caller: the app
 * secret, and an OAuth2RestTemplate whose client context carries the signed request. It then asks
 * the template for an access token. When a token comes back, the run prints the token and fetches
 * each remaining argument as a path appended to the Graph URL. When a redirect comes back instead,
 * the run prints it and stops.
 */
package de.renlavex.facebook;

import java.util.Collections;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.oauth2.client.DefaultOAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.resource.UserRedirectRequiredException;
import org.springframework.security.oauth2.client.token.DefaultAccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

/**
 * The caller's part, as a short example: Example GRAPH_URL APP_SECRET SIGNED_REQUEST PATH...
 */
public class Example
{
  public static void main(String[] args)
  {
    String graphUrl = args[0];
    DefaultAccessTokenRequest request = new DefaultAccessTokenRequest(
        Collections.singletonMap("signed_request", new String[] { args[2] }));

    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext())
    {
      context.register(FacebookUtils.class);
      // The secret is registered under the bean name clientSecret, the same name FacebookUtilsTest
      // uses for it.
      context.registerBean("clientSecret", String.class, () -> args[1]);
      context.registerBean(OAuth2RestTemplate.class, () -> new OAuth2RestTemplate(
          new AuthorizationCodeResourceDetails(),
          new DefaultOAuth2ClientContext(request)));
      // refresh must come after every register call, because a bean registered after it would not
      // become part of the context.
      context.refresh();
      OAuth2RestTemplate template = context.getBean(OAuth2RestTemplate.class);

      try
      {
        OAuth2AccessToken token = template.getAccessToken();
        System.out.println("access token: " + token.getValue());
        System.out.println("expires: " + token.getExpiration());
        System.out.println("additional information: " + token.getAdditionalInformation());
      }
      catch (UserRedirectRequiredException redirect)
      {
        System.out.println("redirect: " + redirect.getRedirectUri() + " " + redirect.getRequestParams());
        // None of the paths below can be fetched without a token, so the run ends here.
        return;
      }

      // Arguments from index 3 on are paths. A failure on one path is printed, and the loop goes
      // on to the next path.
      for (int i = 3; i < args.length; i++)
      {
        try
        {
          System.out.println(args[i] + ": " + template.getForObject(graphUrl + args[i], String.class));
        }
        catch (RuntimeException e)
        {
          System.out.println(args[i] + ": " + e.getClass().getName() + " " + e);
        }
      }
    }
  }
}
