/*
 * Extends the authorization-code flow. When the superclass asks for a user redirect, a
 * signed_request parameter is tried instead. The parameter is split into a signature and a Base64
 * payload, and an HMAC of the payload under the configured secret must equal the signature. The
 * JSON payload then becomes an access token with expiry and additional information. A failure in
 * decoding, verification or reading oauth_token rethrows the original redirect exception, while
 * other missing fields only log a warning. The secret must be set before a signed request reaches
 * the MAC step.
 */
package de.renlavex.facebook.token;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.client.resource.UserRedirectRequiredException;
import org.springframework.security.oauth2.client.token.AccessTokenRequest;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeAccessTokenProvider;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

public class SignedRequestAwareAuthorizationCodeAccessTokenProvider
  extends AuthorizationCodeAccessTokenProvider
{
  private final Logger log =
    LoggerFactory.getLogger(
        SignedRequestAwareAuthorizationCodeAccessTokenProvider.class);


  /**
   * matches() needs exactly two dot-separated runs of URL-safe Base64 characters, so '=' padding
   * or a third part is rejected.
   */
  private static final Pattern pattern =
    Pattern.compile("([a-zA-Z0-9_-]+)\\.([a-zA-Z0-9_-]+)");
  public static final String PARAM_SIGNED_REQUEST = "signed_request";


  /**
   * When null, obtainAccessToken throws NullPointerException at the MAC step, since that exception
   * is not caught there.
   */
  private String secret;
  private ObjectMapper objectMapper = new ObjectMapper();


  @Override
  public OAuth2AccessToken obtainAccessToken(
      OAuth2ProtectedResourceDetails details,
      AccessTokenRequest parameters)
  {
    try
    {
      // A token the superclass can obtain is returned unchanged, and only the redirect case falls
      // through to the signed request.
      return super.obtainAccessToken(details, parameters);
    }
    catch(UserRedirectRequiredException redirect)
    {
      log.debug("no valid access-token available: checking for signed request");

      if (!parameters.containsKey(PARAM_SIGNED_REQUEST))
      {
	log.info("parameter signed_request is not present");
	throw redirect;
      }

      // When the parameter repeats, only its first value is used.
      String signed_request =
	parameters.get(PARAM_SIGNED_REQUEST).get(0);

      Matcher matcher = pattern.matcher(signed_request);
      if (!matcher.matches())
      {
	log.error("invalid signed_request: {}", signed_request);
	throw redirect;
      }

      // The payload part is both decoded as JSON and used as the MAC input, in its encoded form.
      String signature = matcher.group(1);
      String rawdata = matcher.group(2);
      String data;

      try
      {
	data = new String(Base64.decodeBase64(rawdata), "UTF-8");
	log.debug("JSON-data decoded");
      }
      catch (UnsupportedEncodingException e)
      {
	log.error("error while decoding data: {}", e.getMessage());
	throw redirect;
      }

      JsonNode json;
      // Stays empty when the payload has no algorithm field, so the check below rejects the
      // request.
      String algorithm = "";

      try
      {
        json = objectMapper.readTree(data);
      }
      catch (IOException e)
      {
	log.error("error \"{}\" while parsing JSON-data: {}", e, data);
	throw redirect;
      }

      try
      {
	algorithm = json.get("algorithm").asText();
      }
      catch (NullPointerException e) {}

      if (algorithm.isEmpty())
      {
	log.error("field \"algorithm\" is missing");
	throw redirect;
      }

      // Removing hyphens turns a name such as HMAC-SHA256 into HMACSHA256, which Mac.getInstance
      // looks up without regard to case.
      algorithm = algorithm.replaceAll("-", "");

      String check;

      try
      {
	SecretKeySpec key = new SecretKeySpec(
	    secret.getBytes("UTF-8"),
	    algorithm);
	Mac mac = Mac.getInstance(algorithm);
	mac.init(key);

	byte[] hmacData = mac.doFinal(rawdata.getBytes("UTF-8"));
	// Encodes the MAC as URL-safe Base64 without padding, the same form as the signature, so the
	// two strings can be compared directly.
	check = new String(Base64.encodeBase64URLSafe(hmacData), "UTF-8");
      }
      catch (
          UnsupportedEncodingException
        | NoSuchAlgorithmException
        | InvalidKeyException
        | IllegalStateException e)
      {
	log.error("signature check failed!", e);
	throw redirect;
      }

      // MessageDigest.isEqual compares the two encodings in constant time.
      if (!MessageDigest.isEqual(
            check.getBytes(StandardCharsets.UTF_8),
            signature.getBytes(StandardCharsets.UTF_8)))
      {
	log.error("signature does not match!");
	throw redirect;
      }

      // A missing field here only logs a warning. The entries added before it are kept, but user
      // is added only after all its fields were read.
      Map<String, Object> additionalInformation = new HashMap<>();

      try
      {
	// issued_at and expires are seconds since the epoch, scaled to milliseconds for Date. For
	// example, 1700 becomes Date(1700000).
	additionalInformation.put(
	    "issued_at",
	    new Date(json.get("issued_at").getLongValue() * 1000l));

	Map<String, Object> user = new HashMap<String, Object>();
	user.put(
	    "country",
	    json.get("user").get("country").asText());
	user.put(
	    "locale",
	    json.get("user").get("locale").asText());
	user.put(
	    "age_min",
	    json.get("user").get("age").get("min").getNumberValue());

        // The "age_max"-field is only set, if a maximum of the age
        // of the user is present.
	if (json.get("user").get("age")!=null && json.get("user").get("age").get("max")!=null)
	  user.put(
              "age_max",
              json.get("user").get("age").get("max").getNumberValue());

	additionalInformation.put("user", user);

        // app_data and page are optional and are added only when present.
        if (json.get("app_data")!=null)
	  additionalInformation.put(
	      "app_data",
	      json.get("app_data").asText());

        if (json.get("page")!=null)
	{
	  Map<String, Object> page = new HashMap<String, Object>();
	  page.put("id",    json.get("page").get("id").asText());
	  page.put("liked", json.get("page").get("liked").asBoolean());
	  page.put("admin", json.get("page").get("admin").asBoolean());
	  additionalInformation.put("page", page);
	}
      }
      catch (NullPointerException e)
      {
	log.warn("expected additional data is missing");
      }

      DefaultOAuth2AccessToken token = null;
      try
      {
	// An absent oauth_token reaches the catch below with token still null, and an empty one is
	// rejected here. Both rethrow the redirect.
	String value = json.get("oauth_token").asText();
	if (value.isEmpty())
	{
	  log.error("field \"oauth_token\" is missing: {}", data);
	  throw redirect;
	}

	token = new DefaultOAuth2AccessToken(value);
	// If expires or user_id is missing, the token already exists, so the catch only warns. The
	// token is then returned without the failed value or its additional information.
	token.setExpiration(
	    new Date(json.get("expires").getLongValue() * 1000l));

	additionalInformation.put(
	    "user_id",
	    json.get("user_id").asText());

	token.setAdditionalInformation(additionalInformation);
      }
      catch (NullPointerException e)
      {
	if (token == null)
	{
	  log.error("field \"oauth_token\" is missing: {}", data);
	  throw redirect;
	}

	log.warn("expected additional data is missing");
      }
      // Never null here, because both null-token paths rethrow the redirect.
      return token;
    }
  }


  public String getSecret()
  {
    return secret;
  }

  public void setSecret(String secret)
  {
    this.secret = secret;
  }

  public ObjectMapper getObjectMapper()
  {
    return objectMapper;
  }

  public void setObjectMapper(ObjectMapper objectMapper)
  {
    this.objectMapper = objectMapper;
  }
}
