package de.cytetix.projectdoc.atlassian.confluence.tools.http;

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
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Supports opening a connection and use the encoding specified by the headers
 * or in the XML header of the stream.
 */
public class StreamReadingHelper {

  /**
   * The default charset used by the default constructor.
   */
  private static final String DEFAULT_CHARSET = "UTF-8";

  /**
   * The encoding defined by the user.
   */
  private final String userSpecifiedEncoding;

  /**
   * Initializes this instance with a user specified charset to override the
   * encoding used to decode the response.
   *
   * @param userSpecifiedEncoding the encoding specified by the user or
   *        {@code null} to use the encoding information from the response or a
   *        default encoding in case the response does not contain encoding
   *        information.
   */
  public StreamReadingHelper(final String userSpecifiedEncoding) {
    this.userSpecifiedEncoding = userSpecifiedEncoding;
  }

  /**
   * Initializes this instance with the default charset.
   */
  @SuppressWarnings("OverloadedMethodsWithSameNumberOfParameters")
  public StreamReadingHelper() {
    this(null);
  }

  /**
   * Returns a reader for the response stream.
   *
   * @param response the response performed.
   * @return a reader for the response content.
   * @throws IOException if the stream cannot be read.
   * @throws UnsupportedEncodingException if the encoding is not supported.
   */
  public Reader openReader(final Response response)
      throws IOException, UnsupportedEncodingException {
    final Reader reader;

    try {
      // The whole body is buffered before the reader is built, so a read failure shows up here as
      // an IOException and not later while reading.
      final InputStream inmemoryStream =
          copyStream(response.getResponseBodyAsStream());
      // The user-specified encoding takes precedence over the Content-Type charset; UTF-8 is used
      // when neither is available.
      final String encoding = calcEncoding(response);
      reader = new BufferedReader(new InputStreamReader(inmemoryStream, encoding));
    } catch (final ResponseException e) {
      throw new IOException(e);
    }

    return reader;
  }

  /**
   * Returns a memory based input stream for of the response.
   *
   * @param response the response performed.
   * @return an input stream for the response content.
   * @throws IOException if the stream cannot be read.
   * @throws UnsupportedEncodingException if the encoding is not supported.
   */
  public InputStream openInputStream(final Response response)
      throws IOException, UnsupportedEncodingException {
    final InputStream in;

    try {
      final InputStream inmemoryStream =
          copyStream(response.getResponseBodyAsStream());
      in = new BufferedInputStream(inmemoryStream);
    } catch (final ResponseException e) {
      throw new IOException(e);
    }

    return in;
  }

  /**
   * Returns a document for a stream.
   *
   * @param url the URL for the document used to a base for resolvement of
   *     resources relative to this document.
   * @param response the response performed.
   * @return a document for the response content.
   * @throws IOException if the stream cannot be read.
   */
  public Document openDocument(final String url, final Response response)
      throws IOException, URISyntaxException {
    final URI uri = new URI(url);
    return openDocument(uri, response);
  }

  /**
   * Returns a document for a stream.
   *
   * @param uri the URI for the document used to a base for resolvement of
   *     resources relative to this document.
   * @param response the response performed.
   * @return a document for the response content.
   * @throws IOException if the stream cannot be read.
   */
  public Document openDocument(final URI uri, final Response response)
      throws IOException {
    // The encoding is calculated before the body is read; a header without a usable charset falls
    // back to UTF-8.
    final String encoding = calcEncoding(response);

    try {
      return openDocument(uri, encoding, response.getResponseBodyAsStream());
    } catch (final ResponseException e) {
      throw new IOException(e);
    }
  }

  /**
   * Returns a document for a stream.
   *
   * @param url the URL for the document.
   * @param encoding the encoding for the response.
   * @param response the response performed.
   * @return a document for the response content.
   * @throws IOException if the stream cannot be read.
   */
  public Document openDocument(final String url, final String encoding,
      final Response response) throws IOException, URISyntaxException {
    final URI uri = new URI(url);
    return openDocument(uri, encoding, response);
  }

  /**
   * Returns a document for a stream.
   *
   * @param uri the URI for the document.
   * @param encoding the encoding for the response.
   * @param response the response performed.
   * @return a document for the response content.
   * @throws IOException if the stream cannot be read.
   */
  public Document openDocument(final URI uri, final String encoding,
      final Response response) throws IOException {
    try {
      return openDocument(uri, encoding, response.getResponseBodyAsStream());
    } catch (final ResponseException e) {
      throw new IOException(e);
    }
  }

  /**
   * Returns a document for a stream.
   *
   * @param uri the URI for the document.
   * @param encoding the encoding for the response.
   * @param response the response performed.
   * @return a document for the response content.
   * @throws IOException if the stream cannot be read.
   */
  public Document openDocument(final URI uri, final String encoding,
      final InputStream response) throws IOException {
    // The copy lets the try-with-resources block close only the in-memory stream, while the
    // response stream itself is left to its owner.
    final InputStream inmemoryStream = copyStream(response);

    try (final InputStream in = inmemoryStream) {
      // Resolve relative resources against the directory of the document.
      final URI baseUri = uri.resolve(".");
      final Document document =
          Jsoup.parse(in, encoding, baseUri.toString());

      return document;
    }
  }

  /**
   * Transforms a stream read from a response into a memory based stream that
   * can be uses multiple times by any reader.
   *
   * @param input the response stream.
   * @return an memory based input stream.
   * @throws IOException if the stream cannot be read.
   */
  static InputStream copyStream(final InputStream input) throws IOException {
    // The whole stream is loaded into memory without a size limit, and the input stream is not
    // closed here.
    final byte[] bytes = IOUtils.toByteArray(input);
    final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    return in;
  }

  /**
   * Calculates the encoding from the request or returns the user specified
   * default encoding.
   *
   * @param response the response performed.
   * @return the encoding to use.
   */
  public String calcEncoding(final Response response) {
    return calcEncoding(response, userSpecifiedEncoding);
  }

  /**
   * Calculates the encoding from the request or returns the user specified
   * default encoding. If no suitable encoding can be found, {@code UTF-8} is
   * returned.
   *
   * @param userSpecifiedEncoding the default encoding if not {@code null}.
   * @return the encoding to use.
   */
  public static String calcEncoding(final Response response,
      final String userSpecifiedEncoding) {
    return calcCharset(response, userSpecifiedEncoding, DEFAULT_CHARSET);
  }

  /**
   * Calculates the encoding from the request or returns the user specified
   * default encoding. If no suitable encoding can be found, the default
   * encoding is returned.
   *
   * @param userSpecifiedEncoding the default encoding if not {@code null}.
   * @param defaultEncoding the default encoding to be used when neither the
   *     response nor the user specify an encoding.
   * @return the encoding to use.
   */
  public static String calcCharset(final Response response,
      final String userSpecifiedEncoding, final String defaultEncoding) {
    // A blank user encoding, such as "" or spaces, counts as unspecified, so the header is checked
    // next.
    if (StringUtils.isNotBlank(userSpecifiedEncoding)) {
      return userSpecifiedEncoding;
    }

    final String contentTypeString = response.getHeader("Content-Type");
    if (StringUtils.isNotBlank(contentTypeString)) {
      try {
        // Any parse failure falls back to the default. This includes a Content-Type without a
        // charset, where getCharset() returns null and .name() throws a NullPointerException.
        final ContentType contentType = ContentType.parse(contentTypeString);
        final String charset = contentType.getCharset().name();
        return charset;
      } catch (final RuntimeException e) {
        return defaultEncoding;
      }
    } else {
      return defaultEncoding;
    }
  }
}
