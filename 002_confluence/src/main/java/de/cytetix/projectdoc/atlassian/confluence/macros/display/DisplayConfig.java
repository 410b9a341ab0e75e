/*
 * Holds the per-call options for rendering one property: bundle, property name, not-set default,
 * newline, link, appended text, CSS and an optional match renderer. Builder.a reads most options
 * straight from the macro parameters, through AbstractDisplayDocumentPropertyMacro's static
 * helpers and MatchRenderer.create. The property name and the not-set default are set afterwards
 * through withPropertyName and withDefaultNotSet. build copies the builder's current values into
 * final fields, so later builder changes do not affect configs already built.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;

import java.util.Map;

/**
 * Configuration for rendering a property.
 */
public class DisplayConfig {
  // --- members --------------------------------------------------------------

  private final I18NBean i18n;
  private final String propertyName;
  private final String defaultNotSet;
  private final boolean isPrependNewline;
  private final boolean isAddLink;
  private final String appendText;
  private final boolean append;
  private final String css;

  /**
   * applyMatcher checks this for null and then returns values unchanged.
   */
  private final MatchRenderer matchRenderer;

  // --- constructors ---------------------------------------------------------

  private DisplayConfig(final Builder builder) {
    this.i18n = builder.i18n;
    this.propertyName = builder.propertyName;
    this.defaultNotSet = builder.defaultNotSet;
    this.isPrependNewline = builder.isPrependNewline;
    this.isAddLink = builder.isAddLink;
    this.appendText = builder.appendText;
    this.append = builder.append;
    this.css = builder.css;
    this.matchRenderer = builder.matchRenderer;
  }

  // --- inner classes --------------------------------------------------------

  public static final class Builder {

    // --- members ----------------------------------------------------------

    private final I18NBean i18n;

    /**
     * propertyName and defaultNotSet stay null unless their with-methods are called before build.
     */
    private String propertyName;
    private String defaultNotSet;

    private final boolean isPrependNewline;
    /**
     * Not final, so withIsAddLink can replace the value read from the parameters.
     */
    private boolean isAddLink;
    private final String appendText;
    private final boolean append;
    private final String css;
    private final MatchRenderer matchRenderer;

    // --- constructors ----------------------------------------------------

    private Builder(final SpaceAdminConsole console, final I18NBean i18n,
        final Map<String, String> parameters) {
      this.i18n = i18n;

      isPrependNewline =
          AbstractDisplayDocumentPropertyMacro.isPrependNewline(parameters);
      // The fallback is passed as the string false.
      isAddLink =
          AbstractDisplayDocumentPropertyMacro.isAddLink(parameters,
              Boolean.FALSE.toString());
      appendText = AbstractDisplayDocumentPropertyMacro.getAppendText(parameters);
      append = AbstractDisplayDocumentPropertyMacro.isAppend(parameters);
      css = AbstractDisplayDocumentPropertyMacro.getCss(parameters);
      matchRenderer = MatchRenderer.create(console, parameters);
    }

    // --- business ----------------------------------------------------------

    public static Builder a(final SpaceAdminConsole console,
        final I18NBean i18n, final Map<String, String> parameters) {
      // The only route to a Builder from outside DisplayConfig, since the constructor is private.
      return new Builder(console, i18n, parameters);
    }

    /**
     * Protected inside a final class, so only code in this package can set the name, unlike the
     * public withIsAddLink.
     */
    protected Builder withPropertyName(final String propertyName) {
      this.propertyName = propertyName;
      return this;
    }

    protected Builder withDefaultNotSet(final String defaultNotSet) {
      this.defaultNotSet = defaultNotSet;
      return this;
    }

    public Builder withIsAddLink(final boolean addLink) {
      this.isAddLink = addLink;
      return this;
    }

    /**
     * Can be called more than once; each call copies the current builder values into a new config.
     */
    public DisplayConfig build() {
      return new DisplayConfig(this);
    }
  }

  // --- business -------------------------------------------------------------

  public I18NBean getI18n() {
    return i18n;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public String getDefaultNotSet() {
    return defaultNotSet;
  }

  public boolean isPrependNewline() {
    return isPrependNewline;
  }

  public boolean isAddLink() {
    return isAddLink;
  }

  public String getAppendText() {
    return appendText;
  }

  public boolean isAppend() {
    return append;
  }

  public String getCss() {
    return css;
  }

  /**
   * Applies the matcher if any is configured.
   * 
   * @param propertyValue the value to render.
   * @return the (potentially) adjusted value. If no matcher is defined the
   *         value will be returned unmodified.
   */
  public String applyMatcher(final String propertyValue) {
    if (matchRenderer != null) {
      return matchRenderer.apply(propertyValue);
    }

    return propertyValue;
  }
}
