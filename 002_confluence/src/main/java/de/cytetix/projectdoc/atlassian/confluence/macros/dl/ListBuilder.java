/*
 * Base for the writers that turn terms and data into list markup in a shared StringBuilder. A
 * nested Builder collects the buffer, class names and escaping flag and normalizes them in build.
 * Its subclass then passes itself to the matching ListBuilder constructor, which copies the
 * settings and immediately writes the opening element. Parsers call the add methods, which
 * subclasses implement and which raise termCounter for each term. createContent appends the
 * closing tag and returns the text, so it comes last.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.dl;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class ListBuilder
{
  // ****************************** Inner Classes *****************************

  public static abstract class Builder
  {
    private StringBuilder buffer;

    private String dlclass;
    protected String dtclass;
    protected String ddclass;

    private boolean escapeHtml;

    public Builder()
    {
      // empty.
    }

    public Builder withBuffer(final StringBuilder buffer)
    {
      this.buffer = buffer;
      return this;
    }

    Builder withDlclass(final String dlclass)
    {
      this.dlclass = dlclass;
      return this;
    }

    Builder withDtclass(final String dtclass)
    {
      this.dtclass = dtclass;
      return this;
    }

    Builder withDdclass(final String ddclass)
    {
      this.ddclass = ddclass;
      return this;
    }

    Builder withEscapeHtml(final boolean escapeHtml)
    {
      this.escapeHtml = escapeHtml;
      return this;
    }

    /**
     * Normalizes the builder's settings; subclasses create the actual list
     * builder instance.
     */
    public ListBuilder build()
    {
      // Without a buffer, a new one with 2048 initial chars is made. Empty class names become null
      // so appendCssClass skips the attribute, e.g. ddclass="" gives a dd with no class.
      if (buffer == null)
      {
        buffer = new StringBuilder(2048);
      }

      if (StringUtils.isEmpty(dlclass))
      {
        dlclass = null;
      }
      if (StringUtils.isEmpty(dtclass))
      {
        dtclass = null;
      }
      if (StringUtils.isEmpty(ddclass))
      {
        ddclass = null;
      }

      return null;
    }
  }

  // ********************************* Fields *********************************

  protected final StringBuilder buffer;
  protected final String dlclass;
  protected final String dtclass;
  protected final String ddclass;
  /**
   * Incremented by every subclass's internalAddDefinition; hasTerms reads it.
   */
  protected int termCounter;
  protected final boolean escapeHtml;

  private final String elementName;

  // ****************************** Constructors ******************************

  public ListBuilder(final Builder builder, final String elementName)
  {
    this.buffer = builder.buffer;
    this.dlclass = builder.dlclass;
    this.dtclass = builder.dtclass;
    this.ddclass = builder.ddclass;
    this.escapeHtml = builder.escapeHtml;

    this.elementName = elementName;

    // Writing the opening tag here means every buffer starts with something like '<dl
    // class="simpleindent">' and a newline before any definition is added.
    init();
  }

  // ****************************** Methods ***********************************

  private void init()
  {
    buffer.append('<').append(elementName);
    appendCssClass(dlclass);
    buffer.append(">\n");
  }

  private void close()
  {
    buffer.append("</").append(elementName).append(">");
  }

  boolean hasTerms()
  {
    return termCounter > 0;
  }

  /**
   * The single-term default writes only the term; BulletListBuilder overrides it to wrap the term
   * in an li.
   */
  protected void addDefinition(final String term)
  {
    internalAddDefinition(term);
  }

  protected abstract void addDefinition(String term, final String data);

  protected abstract void internalAddDefinition(String term);

  protected abstract void addDefinitions(String term, List<String> datas);

  protected abstract void addDefinitionData(String data);

  protected void appendCssClass(final String cssClass)
  {
    // A null class, which is also the normalized form of an empty one, writes no attribute; any
    // other value is attribute-encoded.
    if (cssClass != null)
    {
      buffer.append(" class=\"")
          .append(EncodingUtils.encodeHtmlAttributeValue(cssClass)).append('"');
    }
  }

  /**
   * Appends the closing tag each time it runs, so it belongs after the last add call.
   */
  public String createContent()
  {
    close();
    return buffer.toString();
  }
}
