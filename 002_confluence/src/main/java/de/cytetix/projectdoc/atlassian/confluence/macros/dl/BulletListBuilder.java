/*
 * Writes definitions as a ul list: each entry is one li holding the term in a span with the
 * dtclass and its data in spans with the ddclass. Its UlBuilder defaults those classes to 'dt' and
 * 'dd', so the two parts can still be told apart by CSS. QuirkListBuilder reuses the same li
 * structure with a different term format.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.dl;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BulletListBuilder extends ListBuilder
{
  // ****************************** Constructors ******************************

  protected BulletListBuilder(final UlBuilder builder)
  {
    super(builder, "ul");
  }

  public static class UlBuilder extends ListBuilder.Builder
  {
    /**
     * Runs the base normalization first, which maps empty class names to null, then fills blank
     * ones with 'dt' and 'dd'; the base result is null and is ignored.
     */
    protected void init()
    {
      super.build();

      if (StringUtils.isBlank(dtclass))
      {
        dtclass = "dt";
      }
      if (StringUtils.isBlank(ddclass))
      {
        ddclass = "dd";
      }
    }

    @Override
    public BulletListBuilder build()
    {
      init();

      return new BulletListBuilder(this);
    }
  }

  // ****************************** Methods ***********************************

  @Override
  protected void addDefinition(final String term)
  {
    buffer.append("<li>");
    internalAddDefinition(term);
    buffer.append("</li>");
  }

  @Override
  protected void addDefinition(final String term, final String data)
  {
    // An empty term or empty data is left out of the li. With an empty term termCounter is not
    // raised, so a list made only of such rows counts as having no terms.
    buffer.append("<li>");
    if (!MacroUtils.isEmpty(term))
    {
      internalAddDefinition(term);
    }
    if (!MacroUtils.isEmpty(data))
    {
      addDefinitionData(data);
    }
    buffer.append("</li>");
  }

  @Override
  protected void internalAddDefinition(final String term)
  {
    termCounter++;

    buffer.append("<span");
    appendCssClass(dtclass);
    buffer.append(">").append(escapeHtml ? EncodingUtils.htmlEncode(term) : term)
        .append("</span>\n");
  }

  @Override
  protected void addDefinitions(final String term, final List<String> datas)
  {
    buffer.append("<li>");
    internalAddDefinition(term);

    // One data item goes inline after the term, none closes the item at once, and two or more
    // become a nested ul with one li each.
    if (datas.size() == 1)
    {
      addDefinitionData(datas.get(0));
      buffer.append("</li>");
    }
    else if (datas.isEmpty())
    {
      buffer.append("</li>");
    }
    else
    {
      buffer.append("<ul>");
      for (final String data : datas)
      {
        buffer.append("<li>");
        addDefinitionData(data);
        buffer.append("</li>");
      }
      buffer.append("</ul>");
      buffer.append("</li>");
    }
    buffer.append('\n');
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
