/*
 * Determines the charset of an incoming servlet request from its declared character encoding,
 * falling back to a default the caller supplies. The two convenience forms fix that default to
 * UTF-8 or to the platform default.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;

import javax.servlet.ServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpUtils {
  // ********************************* Fields *********************************

  private static final Logger LOG = LoggerFactory.getLogger(HttpUtils.class);

  // ****************************** Constructors ******************************

  private HttpUtils() {
  }

  // ********************************* Methods ********************************

  public static Charset getCharset(ServletRequest request,
      Charset defaultCharset) {
    final String characterEncoding = request.getCharacterEncoding();

    // A blank or missing encoding, and a legal name the JVM does not support, both log a warning
    // and return the default. Example: "utf-8" yields UTF-8.
    if (StringUtils.isNotBlank(characterEncoding)) {
      try {
        return Charset.forName(characterEncoding);
      } catch (final UnsupportedCharsetException e) {
        LOG.warn("Cannot determine charset for {}. Using {}.", characterEncoding, defaultCharset);
        return defaultCharset;
      }
    } else {
      LOG.warn("No charset specified. Using {}.", defaultCharset);
      return defaultCharset;
    }
  }

  public static Charset getCharsetWithUtf8Default(ServletRequest request) {
    return getCharset(request, StandardCharsets.UTF_8);
  }

  public static Charset getCharset(ServletRequest request) {
    return getCharset(request, Charset.defaultCharset());
  }
}
