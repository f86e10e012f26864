/*
 * Redirect-required exception that also carries the data decoded from a signed request.
 */
package de.renlavex.facebook;

import java.util.Map;

import org.springframework.security.oauth2.client.resource.UserRedirectRequiredException;

/**
 * {@link UserRedirectRequiredException}, that additionally carries the data
 * of a signed request.
 */
public class SignedRequestAwareUserRedirectRequiredException
  extends UserRedirectRequiredException
{
  /**
   * Holds the map given to the constructor, and the getter returns this same map.
   */
  private final Map<String, Object> signedRequestData;


  public SignedRequestAwareUserRedirectRequiredException(
      String redirectUri,
      Map<String, String> requestParams,
      Map<String, Object> signedRequestData)
  {
    // The redirect URI and request parameters go to the superclass unchanged.
    super(redirectUri, requestParams);
    this.signedRequestData = signedRequestData;
  }


  public Map<String, Object> getSignedRequestData()
  {
    return signedRequestData;
  }
}
