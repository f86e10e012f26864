/*
 * Turns error responses whose body is a Graph API error object into a GraphApiException, or one of
 * its subclasses, and throws it. A wrapped OAuth2ErrorHandler decides which responses count as
 * errors and handles every body that is not such an object. handleError reads the body into memory
 * once and tries the configured converters on it. If that gives no exception, the wrapped handler
 * gets the same buffered bytes. setMessageConverters hands the same list to both handlers.
 */
package de.renlavex.facebook;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.client.AbstractClientHttpResponse;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.oauth2.client.http.OAuth2ErrorHandler;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.HttpMessageConverterExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * {@link OAuth2ErrorHandler} implementation, which extracts
 * {@link GraphApiException}s from HTTP-Responses.
 */
public class GraphApiErrorHandler extends OAuth2ErrorHandler
{
  /**
   * Receives hasError calls, converter updates and every error body that does not convert into a
   * GraphApiException.
   */
  private final OAuth2ErrorHandler errorHandler;
  /**
   * Starts as the converters of a new RestTemplate and stays so until setMessageConverters
   * replaces the list.
   */
  private List<HttpMessageConverter<?>> messageConverters =
    new RestTemplate().getMessageConverters();


  public GraphApiErrorHandler(OAuth2ErrorHandler errorHandler)
  {
    // The superclass gets no resource details, because error checks and error handling go to the
    // wrapped handler instead.
    super(null);
    this.errorHandler = errorHandler;
  }


  @Override
  public void setMessageConverters(List<HttpMessageConverter<?>> messageConverters)
  {
    this.messageConverters = messageConverters;
    errorHandler.setMessageConverters(messageConverters);
  }


  @Override
  public boolean hasError(ClientHttpResponse response)
    throws IOException
  {
    return errorHandler.hasError(response);
  }


  @Override
  public void handleError(final ClientHttpResponse response)
    throws IOException
  {
    // If the body parses as a Graph API error, it is thrown with the HTTP status attached.
    // Otherwise the wrapped handler deals with the response.
    // The body stream can be read only once, so both read the same buffered bytes.
    final byte[] bytes = FileCopyUtils.copyToByteArray(response.getBody());
    // Passes status, headers and close through to the real response. Each getBody call returns a
    // new stream over the buffered bytes, so the extractor and then the wrapped handler both read
    // from the start.
    ClientHttpResponse buffered = new AbstractClientHttpResponse()
    {
      @Override
      public int getRawStatusCode() throws IOException
      {
        return response.getRawStatusCode();
      }

      @Override
      public String getStatusText() throws IOException
      {
        return response.getStatusText();
      }

      @Override
      public HttpHeaders getHeaders()
      {
        return response.getHeaders();
      }

      @Override
      public InputStream getBody()
      {
        return new ByteArrayInputStream(bytes);
      }

      @Override
      public void close()
      {
        response.close();
      }
    };
    HttpMessageConverterExtractor<GraphApiException> extractor =
      new HttpMessageConverterExtractor<GraphApiException>(
          GraphApiException.class,
          messageConverters);
    try
    {
      // Returns null for an empty body, and the Graph API deserializers also give null for any
      // JSON that is not an error object.
      GraphApiException body = extractor.extractData(buffered);
      if (body != null)
      {
        // Records the status of the actual response, so getHttpErrorCode reports it instead of the
        // superclass default.
        body.setHttpErrorCode(response.getRawStatusCode());
        // GraphApiException is not one of the caught types, so it leaves the method here.
        throw body;
      }
    }
    catch (RestClientException | HttpMessageNotReadableException ignore) {}
    // Reached on a null result, on a content type no converter reads, or on an unreadable body.
    errorHandler.handleError(buffered);
  }
}
