/*
 * Immutable result of a remote HTML fetch: the request URI, the parsed document if any, status
 * code, success flag, status message and an optional encoding. Instances are created only through
 * the Builder, whose defaults are successful, message "n/a", code 0, and no document or encoding.
 * The failed, not-found and not-permitted checks are derived from the code alone, independent of
 * the success flag.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.http;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlDocumentResponse implements RemoteResponse {
  // ********************************* Fields *********************************

  private final URI uri;

  private final Document document;

  private final int statusCode;

  private final boolean successful;

  private final String statusMessage;

  private final String encoding;

  // ****************************** Inner Classes *****************************

  public static final class Builder {
    private URI uri;

    private Document document;

    private int statusCode;

    private boolean successful = true;

    private String statusMessage = "n/a";

    private String encoding;

    public Builder withUri(URI uri) {
      this.uri = uri;
      return this;
    }

    /**
     * Lets a handler read the URI it was given before the response is built.
     */
    public URI getUri() {
      return uri;
    }

    public Builder withDocument(Document document) {
      this.document = document;
      return this;
    }

    public Builder withEncoding(String encoding) {
      this.encoding = encoding;
      return this;
    }

    public Builder withCode(int statusCode) {
      this.statusCode = statusCode;
      return this;
    }

    public Builder withSuccessful(boolean successful) {
      this.successful = successful;
      return this;
    }

    public Builder withStatusMessage(String statusMessage) {
      this.statusMessage = statusMessage;
      return this;
    }

    public static Builder a() {
      return new Builder();
    }

    /**
     * Each call creates a new response from the current builder state; later builder changes do
     * not affect responses already built.
     */
    public HtmlDocumentResponse build() {
      return new HtmlDocumentResponse(this);
    }
  }

  // ****************************** Constructors ******************************

  private HtmlDocumentResponse(Builder builder) {
    this.uri = builder.uri;
    this.document = builder.document;
    this.statusCode = builder.statusCode;
    this.successful = builder.successful;
    this.statusMessage = builder.statusMessage;
    this.encoding = builder.encoding;
  }

  // ****************************** Accessors *********************************

  @Override
  public URI getUri() {
    return uri;
  }

  public Document getDocument() {
    return document;
  }

  @Override
  public int getStatusCode() {
    return statusCode;
  }

  @Override
  public boolean isSuccessful() {
    return successful;
  }

  @Override
  public String getStatusMessage() {
    return statusMessage;
  }

  /**
   * Any code outside 200 to 299 counts as failed, for example 301, 404 or the default 0.
   */
  @Override
  public boolean isFailed() {
    return statusCode < 200 || statusCode > 299;
  }

  @Override
  public boolean isNotFound() {
    return statusCode == 404;
  }

  @Override
  public boolean isNotPermitted() {
    // Covers both 401 and 403.
    return statusCode == 403 || statusCode == 401;
  }

  /**
   * Picks the argument if it is non-blank, else the stored encoding if that is non-blank, else
   * UTF-8. Example: a null argument with stored ISO-8859-1 gives ISO-8859-1, and both blank gives
   * UTF-8.
   */
  public String calcEncoding(String encoding) {
    return StringUtils.isNotBlank(encoding) ? encoding : StringUtils.isNoneBlank(this.encoding) ? this.encoding
        : "UTF-8";
  }

  /**
   * Returns the text of the first title element in the head, or null when there is no document,
   * head or title.
   */
  public String fetchTitle() {
    if (document != null) {
      final Element head = document.head();
      if (head != null) {
        final Elements titleElements = head.getElementsByTag("title");
        if (!titleElements.isEmpty()) {
          final Element titleElement = titleElements.first();
          final String title = titleElement.text();
          return title;
        }
      }
    }
    return null;
  }
}
