/*
 * Writes each definition as a bullet li in which the term is bold and followed by ': '. For
 * example, ';Name: Bob' gives an li holding <b class="dt">Name: </b> and then <span
 * class="dd">Bob</span>. It is chosen for printers whose quirk modes rule out definition lists and
 * do not include PREFER_CSS.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.dl;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

public final class QuirkListBuilder extends BulletListBuilder
{
  // ****************************** Constructors ******************************

  private QuirkListBuilder(final QuirkBuilder builder)
  {
    super(builder);
  }

  public static final class QuirkBuilder extends BulletListBuilder.UlBuilder
  {
    @Override
    public QuirkListBuilder build()
    {
      // Calls init rather than super.build, because UlBuilder.build would create a
      // BulletListBuilder instead of this type.
      init();

      return new QuirkListBuilder(this);
    }
  }

  // ****************************** Methods ***********************************

  @Override
  protected void internalAddDefinition(final String term)
  {
    termCounter++;

    buffer.append("<b");
    appendCssClass(dtclass);
    buffer.append(">").append(escapeHtml ? EncodingUtils.htmlEncode(term) : term)
        .append(": </b>\n");
  }

  @Override
  protected void addDefinitionData(final String data)
  {
    buffer.append("<span");
    appendCssClass(ddclass);
    buffer.append('>').append(escapeHtml ? EncodingUtils.htmlEncode(data) : data)
        .append("</span>\n");
  }
}
