package de.cytetix.projectdoc.atlassian.confluence.tools.http;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.RenderUtils;
import com.atlassian.sal.api.net.Response;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.io.Serializable;

/**
 * Provides information about the response.
 */
class SerializableResponse implements Serializable {
  // ********************************* Fields *********************************

  /**
   * The version number for instances of this class.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The status code of the response or {@code -1} if the URI could not be
   * retrieved.
   */
  private final int statusCode;

  /**
   * The status message of the response.
   */
  private final String statusMessage;

  /**
   * Indicates if the client failed to connect to the URI.
   */
  private final boolean failedToConnect;

  /**
   * Indicates if the client failed to retrieve the content for some other
   * reason.
   */
  private final boolean failedToRetrieve;

  /**
   * Indicates if the requested resource could not have been found.
   */
  private final boolean notFound;

  /**
   * Indicates that the client does not have the necessary permissions to
   * retrieve the resource.
   */
  private final boolean notPermitted;

  // ********************************* Methods ********************************

  /**
   * Initializes this instance from a response.
   *
   * @param response the response.
   */
  SerializableResponse(final Response response) {
    // A successful response always leaves failedToConnect false, so renderErrorMessage falls
    // through to the retrieval or status-specific keys and renderError fills in the real status
    // code.
    final int statusCode = response.getStatusCode();
    this.statusCode = statusCode;
    this.statusMessage = response.getStatusText();

    failedToConnect = false;
    // Any unsuccessful status sets this flag, including 404 and 403, but renderErrorMessage checks
    // notFound and notPermitted first, so this key is only used for the remaining failure codes.
    failedToRetrieve = !response.isSuccessful();
    notFound = statusCode == 404;
    // Only 403 counts as not permitted here, while StreamResponse also treats 401 that way, so a
    // 401 is reported as a failed retrieval.
    notPermitted = statusCode == 403;
  }

  /**
   * Initializes this instance for an error while retrieving the response.
   *
   * @param cause the cause of the client error.
   */
  SerializableResponse(final Exception cause) {
    // -1 marks that no HTTP exchange took place; renderError shows "n/a" instead of this value.
    statusCode = -1;
    statusMessage = cause.getMessage();

    // Only this constructor sets failedToConnect, and all other flags stay false, so
    // renderErrorMessage reaches its final else branch and uses the failedToConnect key.
    failedToConnect = true;
    failedToRetrieve = false;
    notFound = false;
    notPermitted = false;
  }

  /**
   * Returns the status code of the HTTP response.
   *
   * @return the status code or {@code -1} if a client error occurred.
   */
  int getStatusCode() {
    return statusCode;
  }

  /**
   * Returns the status message of the HTTP response.
   *
   * @return the status message.
   */
  String getStatusMessage() {
    return statusMessage;
  }

  /**
   * Determines if the request could not have been performed due to connection
   * problems.
   *
   * @return {@code true} if the connection failed, {@code false} otherwise.
   */
  boolean isFailedToConnect() {
    return failedToConnect;
  }

  /**
   * Determines if the request could not have been retrieved.
   *
   * @return {@code true} if the retrieval failed, {@code false} otherwise.
   */
  boolean isFailedToRetrieve() {
    return failedToRetrieve;
  }

  /**
   * Determines if the requested resource could not have been found.
   *
   * @return {@code true} if the resource could not have been found,
   *     {@code false} otherwise.
   */
  boolean isNotFound() {
    return notFound;
  }

  /**
   * Determines if the client does not have the necessary permissions to
   * retrieve the resource.
   *
   * @return {@code true} if the permissions are insufficient, {@code false}
   *     otherwise.
   */
  boolean isNotPermitted() {
    return notPermitted;
  }

  /**
   * Renders the according error message based on the reason the file could not
   * have been downloaded.
   *
   * @param i18n the bean to retrieve internationalized messages.
   * @param url the URL that caused the error.
   * @return the rendered error message.
   */
  String renderErrorMessage(final I18NBean i18n, final String url) {
    final String html;
    // The order matters: notFound and notPermitted are also failedToRetrieve, so the more specific
    // messages have to be checked first.
    if (notFound) {
      html =
          renderError(i18n, "projectdoc.tools.http.notFound", url);
    } else if (notPermitted) {
      html =
          renderError(i18n, "projectdoc.tools.http.notPermitted", url);
    } else if (failedToRetrieve) {
      html =
          renderError(i18n, "projectdoc.tools.http.failedToRetrieve", url);
    } else {
      html =
          renderError(i18n, "projectdoc.tools.http.failedToConnect", url);
    }

    return html;
  }

  private String renderError(final I18NBean i18n, final String i18nKey,
      final String url) {
    final String html;

    // Every message key gets three arguments, the encoded URL, the code and the message. When no
    // connection was made, "n/a" replaces the code and the message, because the message only holds
    // the exception text.
    if (!failedToConnect) {
      // The URL and the status message are HTML-encoded before being passed to the message text.
      html = RenderUtils.blockError(i18n.getText(i18nKey, new String[] {
          EncodingUtils.htmlEncode(url), String.valueOf(statusCode),
          EncodingUtils.htmlEncode(statusMessage) }), "");
    } else {
      html = RenderUtils.blockError(i18n.getText(i18nKey,
          new String[] { EncodingUtils.htmlEncode(url), "n/a", "n/a" }), "");
    }
    return html;
  }
}
