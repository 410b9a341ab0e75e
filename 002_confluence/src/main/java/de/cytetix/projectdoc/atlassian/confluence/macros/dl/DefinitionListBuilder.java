/*
 * Writes definitions as an HTML dl, with each term as a dt followed by a dd for each data item,
 * indented by two spaces. It is the builder used unless printer quirk modes rule out definition
 * lists.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.dl;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.List;

public final class DefinitionListBuilder extends ListBuilder
{
  // ****************************** Constructors ******************************

  private DefinitionListBuilder(final DlBuilder builder)
  {
    super(builder, "dl");
  }

  public static final class DlBuilder extends ListBuilder.Builder
  {
    @Override
    public DefinitionListBuilder build()
    {
      super.build();
      return new DefinitionListBuilder(this);
    }
  }

  // ****************************** Methods ***********************************

  @Override
  protected void addDefinition(String term, final String data)
  {
    // Unlike the bullet list, an empty term still yields a dt and counts as a term, and the dd is
    // written whatever the data.
    internalAddDefinition(term);
    addDefinitionData(data);
  }

  @Override
  protected void internalAddDefinition(final String term)
  {
    termCounter++;

    buffer.append("  <dt");
    appendCssClass(dtclass);
    buffer.append(">").append(escapeHtml ? EncodingUtils.htmlEncode(term) : term)
        .append("</dt>\n");
  }

  @Override
  protected void addDefinitions(final String term, final List<String> datas)
  {
    internalAddDefinition(term);

    // Each data item gets its own dd under the single dt; with none, only the dt and a newline are
    // written.
    for (final String data : datas)
    {
      addDefinitionData(data);
    }
    buffer.append('\n');
  }

  @Override
  protected void addDefinitionData(final String data)
  {
    buffer.append("  <dd");
    appendCssClass(ddclass);
    buffer.append('>').append(escapeHtml ? EncodingUtils.htmlEncode(data) : data)
        .append("</dd>\n");
  }
}
