/*
 * Parses a response body into a jsoup document and keeps the outcome as an HtmlDocumentResponse
 * for later retrieval, since ResponseHandler.handle returns nothing. The URI is fixed at
 * construction and the builder is shared, so one instance serves one request. getResponse stays
 * null until handle has finished without error.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.http;

import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

class DocumentResponseHandler<T extends Response> implements
    ResponseHandler<Response> {
  // ********************************* Fields *********************************

  private final String encoding;

  private final HtmlDocumentResponse.Builder builder;

  private HtmlDocumentResponse response;

  // ****************************** Constructors ******************************

  DocumentResponseHandler(URI uri, String encoding) {
    this.encoding = encoding;
    this.builder = HtmlDocumentResponse.Builder.a();
    builder.withUri(uri);
  }

  // ****************************** Accessors *********************************

  public HtmlDocumentResponse getResponse() {
    return response;
  }

  @Override
  public void handle(Response response) throws ResponseException {
    try {
      final String encoding =
          DocumentFromUrlServiceAtlassian.calcEncoding(response, this.encoding);
      final InputStream inputStream = response.getResponseBodyAsStream();
      final StreamReadingHelper helper = new StreamReadingHelper();
      // The body is parsed even for unsuccessful responses, so error pages keep their document.
      final Document document =
          helper.openDocument(builder.getUri(), encoding, inputStream);

      builder.withDocument(document);
      builder.withCode(response.getStatusCode());
      if (!response.isSuccessful()) {
        builder.withSuccessful(false);

        // The body text becomes the status message only when it is non-blank; otherwise the
        // builder's default "n/a" remains.
        final Element body = document.body();
        if (body != null) {
          final String message = body.text();
          if (StringUtils.isNotBlank(message)) {
            builder.withStatusMessage(message);
          }
        }
      }

      this.response = builder.build();
    } catch (IOException e) {
      throw new ResponseException("Failed to handle response from '"
          + builder.getUri().toASCIIString() + "'.", e);
    }
  }
}
