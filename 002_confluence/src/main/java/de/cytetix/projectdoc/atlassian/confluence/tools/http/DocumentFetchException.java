/*
 * Reports a failed document fetch for a URL, built either from an underlying exception or from a
 * received response. Both forms wrap their source in a SerializableResponse. The status code, the
 * status message and the rendered error text are all read from it, together with the stored URL.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.http;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.net.Response;

public class DocumentFetchException extends Exception {
  // ********************************* Fields *********************************

  private static final long serialVersionUID = 1L;

  private final String url;

  private final SerializableResponse response;

  // ****************************** Initializer *******************************

  public DocumentFetchException(Exception cause, String url) {
    super(createFailureMessage(url), cause);
    this.url = url;
    this.response = new SerializableResponse(cause);
  }

  /**
   * This form has no cause; only the response carries the failure details.
   */
  public DocumentFetchException(String url, Response response) {
    super(createFailureMessage(url));
    this.url = url;
    this.response = new SerializableResponse(response);
  }

  // ****************************** Accessors *********************************

  private static String createFailureMessage(String url) {
    return "Cannot fetch document from URL '" + url + "'.";
  }

  public int getStatusCode() {
    return response.getStatusCode();
  }

  public String getStatusMessage() {
    return response.getStatusMessage();
  }

  public String renderErrorMessage(I18NBean i18n) {
    return response.renderErrorMessage(i18n, url);
  }
}
