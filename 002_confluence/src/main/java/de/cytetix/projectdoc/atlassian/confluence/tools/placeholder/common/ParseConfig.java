package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Configuration for the parsing process.
 */
public class ParseConfig
{
  // ********************************* Classes ********************************

  public final static class Builder
  {
    // ********************************* Fields *******************************

    private boolean handleAngleBracket;
    private boolean handleSquareBracket;
    private boolean allowEscaping;
    private boolean encodeOutputAsHtml;
    private boolean renderNonMatchingPlaceholdersBlank;
    private String renderedOverridingTooltip;
    /**
     * Defaults to true, unlike the other flags, which all default to false.
     */
    private boolean parsesForRendering = true;

    // **************************** Constructors ****************************

    private Builder()
    {
    }

    // ********************************* Methods ******************************

    /**
     * Whether to handle angle bracket as part of the template processing.
     */
    public Builder handleAngleBracket(boolean value)
    {
      this.handleAngleBracket = value;
      return this;
    }

    /**
     * Whether to handle square bracket as part of the template processing.
     */
    public Builder handleSquareBracket(boolean value)
    {
      this.handleSquareBracket = value;
      return this;
    }

    /**
     * Whether escaping should be handled as part of the template processing.
     */
    public Builder allowEscaping(boolean value)
    {
      this.allowEscaping = value;
      return this;
    }

    /**
     * Indicate that the passed in parsed template should be HTML encoded.
     */
    public Builder encodeOutputAsHtml(boolean value)
    {
      this.encodeOutputAsHtml = value;
      return this;
    }

    /**
     * Whether the rendered output should display non-matching query
     * placeholders blank.
     */
    public Builder renderNonMatchingPlaceholdersBlank(boolean value)
    {
      this.renderNonMatchingPlaceholdersBlank = value;
      return this;
    }

    /**
     * The tooltip to display when a rendered content from a query macro is
     * overriden by a local customization.
     */
    public Builder renderedOverridingTooltip(String value)
    {
      this.renderedOverridingTooltip = value;
      return this;
    }

    /**
     * @param parsesForRendering
     *          <code>true</code> indicates that the parsing is intended to
     *          render dynamic content.
     */
    public Builder parsesForRendering(final boolean parsesForRendering)
    {
      this.parsesForRendering = parsesForRendering;
      return this;
    }

    /**
     * Build the config with the given input values.
     */
    public ParseConfig build()
    {
      return new ParseConfig(this);
    }

    // ****************************** Static **********************************

    /**
     * Creates a new empty builder.
     *
     * @return the new builder instance.
     */
    public static Builder a()
    {
      return new Builder();
    }

    /**
     * Escaping is off and both angle- and square-bracket placeholders are handled; every other
     * flag keeps its builder default.
     */
    public static Builder aDefault()
    {
      return a()
          .allowEscaping(false)
          .handleAngleBracket(true)
          .handleSquareBracket(true);
    }

    public static ParseConfig defaultConfig()
    {
      return aDefault().build();
    }

    public static ParseConfig defaultNotForRenderingConfig()
    {
      return aDefault().parsesForRendering(false).build();
    }

    public static ParseConfig aHtmlEncodedDefaultConfig()
    {
      return aDefault().encodeOutputAsHtml(true).build();
    }
  }

  // *********************************** Fields *******************************

  public static final ParseConfig DEFAULT = Builder.defaultConfig();

  /**
   * The same as DEFAULT except that output characters are not encoded during parsing.
   */
  public static final ParseConfig DEFAULT_NOT_FOR_RENDERING =
      Builder.defaultNotForRenderingConfig();

  private final boolean handleAngleBracket;

  private final boolean handleSquareBracket;

  private final boolean allowEscaping;

  private final boolean encodeOutputAsHtml;

  private final boolean renderNonMatchingPlaceholdersBlank;

  private final String renderedOverridingTooltip;

  /**
   * <code>true</code> indicates that the parsing is intended to render dynamic
   * content.
   */
  private final boolean parsesForRendering;

  // **************************** Constructors ********************************

  private ParseConfig(final Builder builder)
  {
    this.handleAngleBracket = builder.handleAngleBracket;
    this.handleSquareBracket = builder.handleSquareBracket;
    this.allowEscaping = builder.allowEscaping;
    this.encodeOutputAsHtml = builder.encodeOutputAsHtml;
    this.renderNonMatchingPlaceholdersBlank =
        builder.renderNonMatchingPlaceholdersBlank;
    this.renderedOverridingTooltip = builder.renderedOverridingTooltip;
    this.parsesForRendering = builder.parsesForRendering;
  }

  // ********************************* Methods ******************************

  public boolean handleAngleBracket()
  {
    return handleAngleBracket;
  }

  public boolean handleSquareBracket()
  {
    return handleSquareBracket;
  }

  public boolean allowEscaping()
  {
    return allowEscaping;
  }

  public boolean encodeOutputAsHtml()
  {
    return encodeOutputAsHtml;
  }

  public boolean renderNonMatchingPlaceholdersBlank()
  {
    return renderNonMatchingPlaceholdersBlank;
  }

  /**
   * @return the tooltip to display when a rendered content from a query macro
   *         is overriden by a local customization.
   */
  public String getRenderedOverridingTooltip()
  {
    return renderedOverridingTooltip;
  }

  /**
   * @return <code>true</code> indicates that the parsing is intended to render
   *         dynamic content.
   */
  public boolean isParsesForRendering()
  {
    return parsesForRendering;
  }

  @Override
  public String toString()
  {
    // This uses reflection, so every field, including the tooltip, appears in the output.
    return ToStringBuilder.reflectionToString(this,
        ToStringStyle.SHORT_PREFIX_STYLE);
  }
}
