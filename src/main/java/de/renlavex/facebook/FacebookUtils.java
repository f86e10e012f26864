/*
 * Spring configuration that prepares OAuth2RestTemplate beans for Graph API use. init supplies a
 * default token-provider list when none is injected. The BeanPostProcessor from
 * getBeanPostProcessor then gives each template, before its initialization, an
 * AccessTokenProviderChain made of that list plus a signed-request-aware authorization-code
 * provider holding the client secret. It also wraps the template's error handler in a
 * GraphApiErrorHandler. The post-processor reads the list field when it runs, so it depends on
 * init having filled it.
 */
package de.renlavex.facebook;

import de.renlavex.facebook.client.GraphApiErrorHandler;
import de.renlavex.facebook.token.SignedRequestAwareAuthorizationCodeAccessTokenProvider;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.token.AccessTokenProvider;
import org.springframework.security.oauth2.client.token.AccessTokenProviderChain;
import org.springframework.security.oauth2.client.token.grant.client.ClientCredentialsAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.implicit.ImplicitAccessTokenProvider;
import org.springframework.security.oauth2.client.token.grant.password.ResourceOwnerPasswordAccessTokenProvider;

@Configuration
public class FacebookUtils
{
  private final Logger log = LoggerFactory.getLogger(FacebookUtils.class);

  /**
   * Optional; if nothing is injected, init fills it. It is shared by all templates and only copied
   * here, not modified.
   */
  @Autowired(required=false)
  private List<AccessTokenProvider> accessTokenProviderChain;

  @PostConstruct
  public void init()
  {
    if (accessTokenProviderChain == null)
    {
      log.info("no AccessTokenProviderChain configured, creating default-chain");
      // Arrays.asList returns a fixed-size list, which is why the post-processor copies it before
      // appending.
      accessTokenProviderChain = Arrays.asList(
          new ImplicitAccessTokenProvider(),
          new ResourceOwnerPasswordAccessTokenProvider(),
          new ClientCredentialsAccessTokenProvider());
    }
  }

  @Bean
  public BeanPostProcessor getBeanPostProcessor(final String clientSecret)
  {
    log.debug("createing new instance of BeanPostProcessor");

    return new BeanPostProcessor()
    {
      @Override
      public Object postProcessBeforeInitialization(
          Object bean, String beanName) throws BeansException
      {
        if (bean instanceof OAuth2RestTemplate)
        {
          log.info("injecting signed_request-aware AccessTokenProviderChain");
          OAuth2RestTemplate template = (OAuth2RestTemplate)bean;
          // The copy leaves the shared list untouched and allows add, which a fixed-size
          // Arrays.asList list would reject with UnsupportedOperationException; the new provider
          // is placed last, after the configured ones.
          List<AccessTokenProvider> chain = new LinkedList<AccessTokenProvider>(accessTokenProviderChain);
          SignedRequestAwareAuthorizationCodeAccessTokenProvider provider = new SignedRequestAwareAuthorizationCodeAccessTokenProvider();
          provider.setSecret(clientSecret);
          chain.add(provider);
          template.setAccessTokenProvider(new AccessTokenProviderChain(chain));

          log.info("injecting GraphApiErrorHandler");
          // The template's current handler becomes the parent for everything the Graph API handler
          // does not turn into an exception.
          template.setErrorHandler(new GraphApiErrorHandler(template.getErrorHandler()));
        }

        return bean;
      }

      @Override
      public Object postProcessAfterInitialization(
          Object bean, String beanName) throws BeansException
      {
        return bean;
      }
    };
  }
}
