package de.cytetix.projectdoc.atlassian.confluence.tools.http;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

/**
 * Retrieves the stream and adds it to a byte array that can be read multiple
 * times.
 */
public class StreamHandler implements ResponseHandler<Response> {
  // ********************************* Fields *********************************

  /**
   * The encoding to be used while interpreting the response as text.
   */
  private String encoding;

  /**
   * Collects the response parts during handle; the URI is set when the handler is created so that
   * an error message can name it.
   */
  private final StreamResponse.Builder builder;

  /**
   * The stream response.
   */
  private StreamResponse response;

  // ***************************** Initialization *****************************

  /**
   * @param encoding the encoding to use or {@code null} to determine one by the
   *     response.
   */
  public StreamHandler(final URI uri, final String encoding) {
    this.encoding = encoding;
    this.builder = StreamResponse.Builder.create();
    builder.withUri(uri);
  }

  // ********************************* Methods ********************************

  /**
   * Returns the stream response performed for this instance.
   *
   * @return the response or {@code null} if the response has not yet been
   *         processed.
   */
  public StreamResponse getResponse() {
    return response;
  }

  /**
   * Reads the whole body into memory so the response stream can be read again after the SAL
   * request has closed it.
   */
  @Override
  public void handle(final Response response) throws ResponseException {
    try {
      // TODO: does it hurt if encoding is set before?
      if (this.encoding == null) {
        // Resolves the encoding once, from the Content-Type charset or UTF-8, so that
        // getInmemoryReader(null) has an encoding to use.
        this.encoding = DocumentFromUrlServiceAtlassian.calcEncoding(response, this.encoding);
      }

      // Warning: Do not call response.isSuccessful() to determine reading the
      // stream as the error response may also contain some kind of stream to be
      // rendered.
      final InputStream inmemoryStream =
          StreamReadingHelper.copyStream(response.getResponseBodyAsStream());
      builder.withStream(inmemoryStream);

      builder.withCode(response.getStatusCode());
      builder.withStatusMessage(response.getStatusText());
      // The builder starts with successful set to true, so only a failed response needs to set the
      // flag.
      if (!response.isSuccessful()) {
        builder.withSuccessful(false);
      }

      // getResponse stays null until this line runs, including when copying the stream throws.
      this.response = builder.build();
    } catch (final IOException e) {
      throw new ResponseException(
          "Failed to handle response from '" + builder.getUri().toASCIIString()
              + "'.",
          e);
    }
  }

  /**
   * Returns a {@link Reader} for the contained {@link InputStream}.
   *
   * @param encoding the encoding to retrieve the response.
   * @return a reader for the stream.
   * @throws UnsupportedEncodingException if the encoding is not supported.
   */
  public Reader getInmemoryReader(final String encoding)
      throws UnsupportedEncodingException {
    final Reader reader;
    // An explicit encoding takes precedence over the one fixed in handle. Calling this before
    // handle fails, because response is still null.
    if (encoding != null) {
      reader = new InputStreamReader(response.getInputStream(), encoding);
    } else {
      reader = new InputStreamReader(response.getInputStream(), this.encoding);
    }
    return reader;
  }
}
