/*
 * ResponseErrorHandler that turns Graph API 400 responses into typed GraphApiException subclasses
 * and hands everything else to the wrapped parent. handleError reads a 400 body once into memory,
 * builds the exception with GraphApiException.create and throws it. If the body is missing or
 * can't be converted, the parent gets the response instead, with the read bytes replayed.
 */
package de.renlavex.facebook.client;

import de.renlavex.facebook.exceptions.GraphApiException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.ResponseErrorHandler;

public class
	GraphApiErrorHandler
		implements ResponseErrorHandler
{
  private static final Logger LOG = LoggerFactory.getLogger(
	  GraphApiErrorHandler.class);

  private final ResponseErrorHandler parent;

  public
	  GraphApiErrorHandler(ResponseErrorHandler errorHandler)
  {
	this.parent = errorHandler;
  }

  @Override
  public boolean
  	hasError (final ClientHttpResponse response) throws IOException
  {
    // Every 4xx counts as an error even when the parent would not flag it, so handleError sees all
    // client errors, though only 400 is converted.
    if (	HttpStatus.Series.CLIENT_ERROR.equals(
      	      response.getStatusCode().series())
    		||
    		parent.hasError(response)
    	 )
    {
  	  return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public void
  	handleError (final ClientHttpResponse response) throws IOException
  {
    if (!HttpStatus.BAD_REQUEST.equals(response.getStatusCode()))
   	{
      LOG.debug("ignoring response with status-code {}.", response.getStatusCode());
	  parent.handleError(response);
	  return;
   	}
    else if (response.getBody() == null)
    {
      LOG.warn("Could not convert the response into an exception, because there is no message-body.");
      parent.handleError(response);
      return;
    }

    // The body stream can be read only once, so it is copied; the bytes serve both for parsing and
    // for the replay below.
    final byte[] body = FileCopyUtils.copyToByteArray(response.getBody());

    final GraphApiException error;
    // Any exception during creation leads to the parent path. This includes unparsable JSON, a
    // RuntimeException from PageMigratedException when its message does not match, and a missing
    // code, on which the switch in create fails.
    try
    {
      error = GraphApiException.create(body);
      if (LOG.isInfoEnabled())
        LOG.info("error-response: {}",  new String(body, Charset.forName("UTF-8")));
    }
    catch (Exception e)
    {
      LOG.warn("Could not convert the response into an exception, because the body is unparsable: {}", body);

      // Each getBody call returns a fresh stream over the copied bytes; all other calls go to the
      // original response.
      ClientHttpResponse buffered = new ClientHttpResponse()
      {
    	@Override
    	public HttpStatus
    		getStatusCode() throws IOException
        {
          return response.getStatusCode();
        }
  	  
        @Override
        public synchronized InputStream
        	getBody() throws IOException
          {
    	    return new ByteArrayInputStream(body);
          }
  
  	    @Override
  	    public HttpHeaders
  	    	getHeaders()
  	    {
  	      return response.getHeaders();
  	    }

		@Override
		public String getStatusText() throws IOException
		{
		  return response.getStatusText();
		}

		@Override
		public void close()
		{
		  response.close();
		}

		@Override
		public int getRawStatusCode() throws IOException
		{
	      return response.getRawStatusCode();
		}
      };

      // das rohe Fehlerobjekt verwenden
      parent.handleError(buffered);
      return;
    }
    
    throw error;
  }
}
