/*
 * Around advice that runs when a String field carrying @Sanitize is assigned. The value is trimmed
 * and blanks become null. Characters not allowed in XML are dropped, and over-long results are
 * truncated or rejected before the field is actually set.
 */
package de.renlavex.facebook.aspects;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class SanitizeAspect
{
  private final static Logger log =
		  LoggerFactory.getLogger(
		      SanitizeAspect.class);

  @Around("set(String *) && args(in) && @annotation(sanitize)")
  public void sanitize(
		  ProceedingJoinPoint jp,
		  String in,
		  Sanitize sanitize) throws Throwable
  {
	if (in == null)
	{
      jp.proceed(new Object[] { null });
      return;
	}
    
    in = in.trim();

    // Whitespace-only input becomes null here, but this check runs before filtering, so a string
    // made only of characters the filter drops still ends up as an empty string.
    if ("".equals(in))
    {
      jp.proceed(new Object[] { null });
      return;
    }
    
    StringBuilder out = new StringBuilder();
    
    // keep only characters that are valid in XML
    for (int i = 0; i<in.length(); i += Character.charCount(in.codePointAt(i)))
    {
      int current = in.codePointAt(i);
      // An unpaired surrogate comes back from codePointAt as a value in D800–DFFF, which no range
      // covers, so it is dropped.
      if (	current == 0x9	|| current == 0xA	|| current == 0xD	||
    		(	current >= 0x20		&& current <= 0xD7FF)			||
    		(	current >= 0xE000	&& current <= 0xFFFD)			||
    		(	current >= 0x10000	&& current <= 0x10FFFF)
    	 )
    	  out.appendCodePoint(current);
    }
    
    // Length is counted in UTF-16 chars. With limit 255 and 257 chars where chars 254–255 form a
    // surrogate pair, charAt(255) is a low surrogate, so the length becomes 254 and the whole pair
    // is cut.
    if (out.length() > sanitize.length())
    {
      log.error(
    	"Maximum length for attribute {} exceeded: should={}, was={}",
        jp.getSignature().getName(),
        sanitize.length(),
        out.length());
    	  
      if (sanitize.fail())
      {
    	// die
        throw new RuntimeException("String is longer than " + sanitize.length());
      }
      else
      {
        // trunkieren, without splitting a surrogate pair
        out.setLength(sanitize.length() - (Character.isLowSurrogate(out.charAt(sanitize.length())) ? 1 : 0));
      }
    }

    jp.proceed(new Object[] { out.toString() });
  }
}
