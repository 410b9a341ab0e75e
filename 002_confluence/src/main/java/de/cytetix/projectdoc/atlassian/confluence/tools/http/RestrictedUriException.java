/*
 * Signals that access to a URI is refused, carrying the URI and a cause code whose id feeds both
 * the exception message and the i18n lookup. createErrorMessage turns the exception into a
 * localised error box for display.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.http;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.MessageRenderer;

import java.net.URI;

public class RestrictedUriException extends Exception {
  // ********************************* Fields *********************************

  private static final long serialVersionUID = 1L;

  private final URI uri;

  private final RestrictionCauseCode code;

  // ****************************** Inner Classes *****************************

  public static enum RestrictionCauseCode {
    NOT_ON_WHITELIST("notOnWhitelist"),
    OTHER("other");

    private final String id;

    private RestrictionCauseCode(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }

    @Override
    public String toString() {
      return id;
    }
  }

  // ****************************** Constructors ******************************

  public RestrictedUriException(URI uri, RestrictionCauseCode code) {
    super(createMessage(uri, code));
    this.uri = uri;
    this.code = code;
  }

  // ****************************** Accessors *********************************

  private static String createMessage(URI uri, RestrictionCauseCode code) {
    return "Access to " + uri.toASCIIString() + " not allowed (" + code
        + ").";
  }

  public URI getUri() {
    return uri;
  }

  public RestrictionCauseCode getCode() {
    return code;
  }

  /**
   * The message key is the fixed prefix plus the code id, for example ending in
   * uriRestricted.other, and the URI in ASCII form is passed as its argument.
   */
  public String createErrorMessage(final I18NBean i18n) {
    final String title =
        i18n.getText("projectdoc.macros.infosys.transclude.response.uriRestricted.title");
    final String message =
        i18n.getText(
            "projectdoc.macros.infosys.transclude.response.uriRestricted."
                + getCode().getId(), new String[] {getUri().toASCIIString()});
    return MessageRenderer.renderErrorMessageBox(title, message);
  }

  /**
   * Returns the bare message, without the class name that Throwable.toString would put before it.
   */
  @Override
  public String toString() {
    return getMessage();
  }
}
