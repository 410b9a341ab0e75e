/*
 * Works out which projectdoc document a quote or citation refers to, and formats a page location
 * for display. Each instance holds a conversion context and a document creator. calcQuotedDocument
 * either fetches a named page or starts from the current document. For excerpt and quote doctypes
 * it can hand off to calcResourceParentDocument, which climbs the Confluence page tree until it
 * finds a resource document. The static calcPageLocation uses no instance state and reads its
 * prefix settings from the space admin console.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.quote;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.api.doctypes.ExcerptDoctype;
import de.cytetix.projectdoc.atlassian.confluence.api.doctypes.QuoteDoctype;
import de.cytetix.projectdoc.atlassian.confluence.api.doctypes.ResourceDoctype;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.Map;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Common calculations for quote handling.
 */
final class QuoteHelper
{
  // ********************************** Fields *********************************

  /**
   * The current context used for the calculations.
   */
  private final ConversionContext conversionContext;

  /**
   * Provides access to projectdoc documents.
   */
  private final PropertiesDocumentCreator creator;

  // ***************************** Initialization ******************************

  /**
   * Default constructor to define dependencies.
   *
   * @param conversionContext the current context used for the calculations.
   * @param creator provides access to projectdoc documents.
   */
  QuoteHelper(final ConversionContext conversionContext,
      final PropertiesDocumentCreator creator)
  {
    // The stored context is only used to build contexts for parent pages in
    // calcResourceParentDocument; the lookups in calcQuotedDocument use the context passed to that
    // method instead.
    this.conversionContext = conversionContext;
    this.creator = creator;
  }

  // ********************************* Methods *********************************

  /**
   * @param wikiPage the location of the wiki page to compute the quote from, if
   *          any.
   * @param context the context of this quoting location.
   * @param i18n used to retrieve the language dependent text.
   * @return the properties document of the quoted resource.
   */
  @CheckForNull
  PropertiesDocument calcQuotedDocument(final String wikiPage,
      final ConversionContext context, final I18NBean i18n)
  {
    final PropertiesDocument quotedDocument;

    // A non-blank page reference takes precedence: whatever fetchDocument returns for it is
    // returned unchanged, with no doctype checks.
    if (StringUtils.isNotBlank(wikiPage))
    {
      quotedDocument = creator.fetchDocument(context, wikiPage);
    }
    else
    {
      final PropertiesDocument thisDocument =
          creator.fetchDocument(context);
      if (thisDocument == null)
      {
        // Without a current document there is nothing to quote, so the method gives up before any
        // doctype lookup.
        return null;
      }
      final String doctypePropertyName =
          i18n.getText("projectdoc.doctype.common.doctype");
      final DocumentProperty doctypeProperty =
          thisDocument.getProperty(doctypePropertyName);
      if (doctypeProperty != null)
      {
        final String doctype = doctypeProperty.getValue().getNormalizedOriginalValue();
        // A quote document counts as the quoted document itself if it has a non-blank reference
        // or, failing that, non-blank authors; otherwise it falls through to the parent search
        // below.
        if (isQuoteDoctype(doctype))
        {
          final String referenceProperty =
              i18n.getText("projectdoc.doctype.common.reference");
          final DocumentProperty referredDocument =
              thisDocument.getProperty(referenceProperty);
          if (!DocumentProperty.isBlank(creator, context,
              thisDocument.getProjectdocDocument(), referredDocument))
          {
            return thisDocument;
          }
          else
          {
            final String authorPropertyName =
                i18n.getText("projectdoc.doctype.quote.authors");
            final DocumentProperty authorProperty =
                thisDocument.getProperty(authorPropertyName);
            if (!DocumentProperty.isBlank(creator, context,
                thisDocument.getProjectdocDocument(), authorProperty))
            {
              return thisDocument;
            }
          }
        }

        // Excerpts, and quotes lacking both reference and authors, resolve to their nearest
        // resource ancestor; every other doctype resolves to itself.
        if (isRessourceSubDoctye(doctype))
        {
          final String parentPropertyName =
              i18n.getText("projectdoc.doctype.common.parent");
          // thisDocument is passed twice because the first argument stays fixed as the fallback,
          // while the second moves up the page tree with each recursive call.
          quotedDocument = calcResourceParentDocument(thisDocument,
              thisDocument, doctypePropertyName, parentPropertyName);
        }
        else
        {
          quotedDocument = thisDocument;
        }
      }
      else
      {
        // A document without a doctype property is quoted as it is.
        quotedDocument = thisDocument;
      }
    }
    return quotedDocument;
  }

  private boolean isQuoteDoctype(final String doctype)
  {
    return QuoteDoctype.INSTANCE.isNamed(doctype);
  }

  private boolean isRessourceSubDoctye(final String doctype)
  {
    return ExcerptDoctype.INSTANCE.isNamed(doctype) || isQuoteDoctype(doctype);
  }

  private PropertiesDocument calcResourceParentDocument(
      final PropertiesDocument originalDocument,
      final PropertiesDocument thisDocument, final String doctypePropertyName,
      final String parentPropertyName)
  {
    final PropertiesDocument quotedDocument;
    final DocumentProperty parentProperty =
        thisDocument.getProperty(parentPropertyName);
    // Only the presence of the parent property is checked here; its value is never read, and the
    // actual parent comes from the Confluence page hierarchy.
    if (parentProperty != null)
    {
      final Page thisPage = thisDocument.getConfluenceDocument().getPage();
      if (thisPage != null)
      {
        final Page parentPage = thisPage.getParent();
        if (parentPage != null)
        {
          final ConfluenceDocument parentConfluenceDocument =
              new PageConfluenceDocument(parentPage);
          // The parent document is fetched in a context built for the parent page, so that its
          // properties are resolved relative to that page.
          final ConversionContext parentContext =
              parentConfluenceDocument.createContext(conversionContext);

          final PropertiesDocument parentDocument =
              creator.fetchDocument(parentContext);
          if (parentDocument != null)
          {
            final DocumentProperty parentDocumentProperty =
                parentDocument.getProperty(doctypePropertyName);
            // Example: for an excerpt below a quote below a resource, the quote page is not a
            // resource, so recursion continues from it and returns the resource page. Each level
            // must carry the parent property itself. If any step lacks a parent property, a page,
            // a parent page or a fetchable document, the original document is returned, not the
            // last ancestor reached.
            if (parentDocumentProperty != null && ResourceDoctype.INSTANCE
                .isNamed(parentDocumentProperty.getNormalizedOriginalValue()))
            {
              quotedDocument = parentDocument;
            }
            else
            {
              quotedDocument =
                  calcResourceParentDocument(originalDocument, parentDocument,
                      doctypePropertyName, parentPropertyName);
            }
          }
          else
          {
            quotedDocument = originalDocument;
          }
        }
        else
        {
          quotedDocument = originalDocument;
        }
      }
      else
      {
        quotedDocument = originalDocument;
      }
    }
    else
    {
      quotedDocument = originalDocument;
    }
    return quotedDocument;
  }

  /**
   * @param parameters the parameters provided by the macro.
   * @param console the console used to retrieve the actual value of the
   *          property.
   * @param paramPageLocation the name used to store the page location
   *          properties.
   * @return the page location decorated with the configured pre-fix, if the
   *         given value is not empty.
   */
  static String calcPageLocation(final Map<String, String> parameters,
      final SpaceAdminConsole console, final String paramPageLocation)
  {
    // A missing or blank parameter is returned as it is, so callers get null when the parameter is
    // absent.
    final String pageLocation = parameters.get(paramPageLocation);
    if (StringUtils.isNotBlank(pageLocation))
    {
      final String encodedPageLocation =
          EncodingUtils.htmlEncode(pageLocation);
      final String defaultPagePrefix =
          console.getPropertyAsString("quote-page-prefix", null);
      // The prefix is skipped when the raw, unencoded location already starts with it, e.g. "p.
      // 12" with prefix "p.".
      if (StringUtils.isNotBlank(defaultPagePrefix)
          && !StringUtils.startsWith(pageLocation, defaultPagePrefix))
      {
        final boolean suppressOnLetter = console
            .getPropertyAsBoolean("quote-page-prefix-suppress-on-letter", true);

        // With suppress-on-letter enabled (the default), a location starting with a letter such as
        // "Preface" gets no prefix, while "12" does.
        if (!suppressOnLetter || !Character.isLetter(pageLocation.charAt(0)))
        {
          // The extra 6 characters reserve room for the six-character "&#160;" separator.
          final StringBuilder buffer =
              new StringBuilder(defaultPagePrefix.length()
                  + encodedPageLocation.length() + 6);
          // The separator setting defaults to true, so the prefix and location are joined by a
          // non-breaking space unless this is turned off.
          final boolean insertNbsp = console.getPropertyAsBoolean(
              "quote-page-prefix-separate", true);

          buffer.append(defaultPagePrefix);
          if (insertNbsp)
          {
            // For prefix "p." and location "12" the result is p.&#160;12.
            buffer.append("&#160;");
          }
          buffer.append(encodedPageLocation);
          return buffer.toString();
        }
      }
      // Reached when no prefix applies; the location is still HTML-encoded, whereas a configured
      // prefix above is inserted as stored.
      return encodedPageLocation;
    }

    return pageLocation;
  }
}
