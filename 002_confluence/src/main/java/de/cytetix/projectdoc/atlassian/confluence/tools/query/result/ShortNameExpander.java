/*
 * Adds extra index entries to a query result for documents with a short name or abbreviation, as
 * the ShortReferenceMode allows. Each enabled short form is rendered in the document's own
 * context. Any form that is not blank and differs from the rendered name becomes a
 * RemappedProjectdocDocument, named, sorted and index-keyed by that form, whose descriptions link
 * to the full-name entry. Such entries are appended to the very hit list passed to execute.
 * Property names are resolved once through i18n at construction.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.query.result;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial.PropertyProviderIndexKey;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryResultHandler;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ShortNameExpander implements QueryResultHandler
{
  private final ConversionContext baseContext;

  private final FragmentRenderer renderer;

  private final String doctypeName;

  private final String nameName;

  private final ShortReferenceMode shortReferenceMode;

  private final String shortNameName;

  private final String abbreviationName;

  private final String shortDescriptionName;

  private final String descriptionName;

  private final String sortKeyName;

  private final String indexKeyName;

  private final String seeLabel;

  public ShortNameExpander(final ConversionContext baseContext,
      final FragmentRenderer renderer, final I18NBean i18n,
      final ShortReferenceMode shortReferenceMode)
  {
    this.baseContext = baseContext;
    this.renderer = renderer;
    this.shortReferenceMode = shortReferenceMode;

    // Documents are searched by these localized names, so they are resolved once here rather than
    // on each execute call.
    this.doctypeName = i18n.getText("projectdoc.doctype.common.doctype");
    this.nameName = i18n.getText("projectdoc.doctype.common.name");
    this.shortNameName = i18n.getText("projectdoc.doctype.common.shortName");
    this.abbreviationName =
        i18n.getText("projectdoc.doctype.common.abbreviation");

    this.shortDescriptionName =
        i18n.getText("projectdoc.doctype.common.shortDescription");
    this.descriptionName = i18n.getText("projectdoc.doctype.common.description");
    this.sortKeyName = i18n.getText("projectdoc.doctype.common.sortKey");
    this.indexKeyName = i18n.getText("projectdoc.doctype.common.indexKey");

    this.seeLabel = i18n.getText("projectdoc.label.see");
  }

  @Override
  public boolean execute(final List<PropertiesDocument> hits,
      final PropertiesDocument document)
  {
    final DocumentProperty shortName =
        document.getProperty(shortNameName);
    // A short name counts only if the mode enables it and the raw value is not blank; the rendered
    // value is checked again before an entry is made.
    final boolean hasShortName = shortReferenceMode.hasShortName()
        && !DocumentProperty.isBlankOriginal(shortName);

    final DocumentProperty abbreviation =
        document.getProperty(abbreviationName);
    final boolean hasAbbreviation = shortReferenceMode.hasAbbreviation()
        && !DocumentProperty.isBlankOriginal(abbreviation);

    if (hasShortName || hasAbbreviation)
    {
      final ConversionContext context = document.createContext(baseContext);

      final DocumentProperty name = document.getProperty(nameName);
      if (hasShortName)
      {
        final String shortNameValue = shortName.renderAndSet(context, renderer);
        if (StringUtils.isNotBlank(shortNameValue))
        {
          handleShortendReference(hits, document, context, shortNameValue, name);
        }
      }

      if (hasAbbreviation)
      {
        // The short name was rendered and stored above, so its rendered value is ready here.
        // Comparing against it stops a second entry when both forms render the same, such as
        // 'HTML' for each.
        final String shortNameValue =
            hasShortName ? shortName.getRenderedValue() : null;
        final String abbreviationValue = abbreviation.renderAndSet(context,
            renderer);
        if (StringUtils.isNotBlank(abbreviationValue)
            && !Objects.equals(shortNameValue, abbreviationValue))
        {
          handleShortendReference(hits, document, context, abbreviationValue,
              name);
        }
      }
    }

    // Always true, whether or not entries were added.
    return true;
  }

  private void handleShortendReference(final List<PropertiesDocument> hits,
      final PropertiesDocument document, final ConversionContext context,
      final String shortNameValue, final DocumentProperty name)
  {
    // A non-blank name is required, as the entry's description links to the full-name entry.
    if (name != null && !DocumentProperty.isBlankOriginal(name))
    {
      name.renderAndSet(context, renderer);
      final String nameValue = name.getNormalizedRenderedValue();
      // A short form equal to the name would duplicate the full entry. Example: name 'Hypertext
      // Markup Language' with abbreviation 'HTML' under mode ABBREVIATION adds one entry named
      // 'HTML'.
      if (!Objects.equals(shortNameValue, nameValue))
      {
        // Keeps the source page id and carries the marker that isShortReferenceDocument reads.
        // Name, short name and sort key all take the short form, so the entry sorts under it.
        final RemappedProjectdocDocument pDocument =
            new RemappedProjectdocDocument(document.getDocumentId());
        pDocument.put("de.cytetix.projectdoc.document.is-short-reference",
            "true");
        pDocument.put(nameName, shortNameValue);
        pDocument.put(shortNameName, shortNameValue);
        pDocument.put(sortKeyName, shortNameValue);
        final String shortDescriptionLabel = createShortDescriptionFor(nameValue);
        pDocument.put(shortDescriptionName, shortDescriptionLabel);
        pDocument.put(descriptionName, shortDescriptionLabel);

        // The index key is computed from the short form, not the full name.
        final String indexKeyValue =
            PropertyProviderIndexKey.calcIndexKey(shortNameValue);
        pDocument.put(indexKeyName, indexKeyValue);

        final DocumentProperty doctype = document.getProperty(doctypeName);
        if (!DocumentProperty.isBlankOriginal(doctype))
        {
          final String doctypeValue = doctype.renderAndSet(context, renderer);
          pDocument.put(doctypeName, doctypeValue);
        }
        // Wrapped with the source Confluence page, so both entries point to the same page.
        final PropertiesDocument indexDocument = new PropertiesDocument(
            document.getConfluenceDocument(), pDocument);
        hits.add(indexDocument);
      }
    }
  }

  private String createShortDescriptionFor(final String nameValue)
  {
    // The anchor id is built as createIndexId builds the id of the full-name entry, so a name
    // starting with a digit gets the "id-" part as well.
    final String id = RemappedProjectdocDocument.createIndexId(nameValue, false);

    // The id is URL-fragment encoded and then escaped as an attribute value, while the visible
    // name is HTML-encoded, keeping quotes or angle brackets from breaking the markup.
    return seeLabel + " <a href=\"#" + EncodingUtils.encodeHtmlAttributeValue(
        EncodingUtils.encodeUrlFragment(id))
        + "\">" + EncodingUtils.htmlEncode(nameValue) + "</a>";
  }
}
