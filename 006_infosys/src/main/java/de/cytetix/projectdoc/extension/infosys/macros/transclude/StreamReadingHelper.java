package de.cytetix.projectdoc.extension.infosys.macros.transclude;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Helper to open streams and readers for URL responses.
 */
class StreamReadingHelper
{
  // ********************************* Fields *********************************

  private static final String DEFAULT_CHARSET = "ISO-8859-1";

  private final String userSpecifiedEncoding;

  // ****************************** Methods ***********************************

  /**
   * Constructor.
   * 
   * @param userSpecifiedEncoding
   *          the user specified encoding for parsing the HTML document.
   */
  public StreamReadingHelper(final String userSpecifiedEncoding)
  {
    this.userSpecifiedEncoding = userSpecifiedEncoding;
  }

  /**
   * Constructor with auto-calculated encoding.
   */
  public StreamReadingHelper()
  {
    this(null);
  }
  
  /**
   * Opens an internal reader and returns it to the caller.
   * 
   * @param response
   *          the response of a fetched URL.
   * @return the reader to operate on the response stream.
   * @throws ResponseException
   *           if fetching the stream lead to an error.
   * @throws IOException
   *           in case of an I/O error when copying the stream internally.
   * @throws UnsupportedEncodingException
   *           in case the charset is not available.
   */
  public Reader openReader(final Response response) throws ResponseException,
      IOException, UnsupportedEncodingException
  {
    // The whole body is read into memory first, so the response stream is consumed and later
    // readers do not depend on it.
    final InputStream inmemoryStream =
        copyStream(response.getResponseBodyAsStream());
    // Falls back to ISO-8859-1 when neither the user nor the Content-Type header gives a charset.
    final String charset = calcEncoding(response);
    return new BufferedReader(new InputStreamReader(inmemoryStream, charset));
  }

  /**
   * Opens an internal buffered input stream and returns it to the caller.
   * 
   * @param response
   *          the response of a fetched URL.
   * @return the buffered input stream to operate on the response stream.
   * @throws IOException
   *           in case of an I/O error when copying or buffering the stream
   *           internally.
   * @throws UnsupportedEncodingException
   *           in case the charset is not available.
   */
  public InputStream openInputStream(final Response response)
      throws IOException, UnsupportedEncodingException
  {
    try
    {
      final InputStream inmemoryStream =
          copyStream(response.getResponseBodyAsStream());
      return new BufferedInputStream(inmemoryStream);
    }
    catch (final ResponseException e)
    {
      // ResponseException is wrapped so callers only handle IOException.
      throw new IOException(e);
    }
  }

  /**
   * Parses the response body into an HTML document.
   * 
   * @param requestUrl
   *          the URL the response was fetched from, used to resolve relative
   *          links.
   * @param response
   *          the response of a fetched URL.
   * @return the parsed document.
   * @throws IOException
   *           in case of an I/O error when copying or parsing the stream.
   * @throws UnsupportedEncodingException
   *           in case the charset is not available.
   */
  public Document openDocument(final String requestUrl,
      final Response response) throws IOException, UnsupportedEncodingException
  {
    final InputStream responseStream;
    try
    {
      responseStream = copyStream(response.getResponseBodyAsStream());
      try
      {
        final String charset = calcEncoding(response);
        // The request URL becomes the document base URI used to resolve relative links.
        final Document document =
            Jsoup.parse(responseStream, charset, requestUrl);
        return document;
      }
      finally
      {
        // Always true once assigned, since copyStream never returns null; closing an in-memory
        // stream releases no external resource.
        if (responseStream != null) {
          responseStream.close();
        }
      }
    }
    catch (final ResponseException e)
    {
      throw new IOException(e);
    }
  }

  // ****************************** Private Methods ***************************

  private static InputStream copyStream(final InputStream input)
      throws IOException
  {
    final byte[] bytes = IOUtils.toByteArray(input);
    final InputStream in = new ByteArrayInputStream(bytes);
    return in;
  }

  /**
   * Calculates the charset to parse an HTML document.
   * 
   * @param response
   *          the response from fetching the document.
   * @return the user specified encoding, if given. Otherwise the charset of the
   *         response. If no charset is specified in the response, or it
   *         cannot be honoured, then {@value #DEFAULT_CHARSET} is returned.
   * @throws IOException
   *           declared for I/O errors.
   */
  public String calcEncoding(final Response response)
      throws IOException
  {
    return calcCharset(response, userSpecifiedEncoding, DEFAULT_CHARSET);
  }

  private static String calcCharset(final Response response,
      final String userSpecifiedEncoding, final String defaultEncoding)
  {
    // A non-blank user encoding always overrides the header.
    if (StringUtils.isNotBlank(userSpecifiedEncoding))
    {
      return userSpecifiedEncoding;
    }

    final String contentTypeString = response.getHeader("Content-Type");
    if (StringUtils.isNotBlank(contentTypeString))
    {
      try
      {
        final ContentType contentType = ContentType.parse(contentTypeString);
        // A Content-Type without a charset makes getCharset return null; the resulting exception
        // is caught below and the default is used.
        final String charset = contentType.getCharset().name();
        return charset;
      }
      catch (final RuntimeException e)
      {
        // unparsable or missing charset: fall back to the default
      }
    }

    return defaultEncoding;
  }

}
