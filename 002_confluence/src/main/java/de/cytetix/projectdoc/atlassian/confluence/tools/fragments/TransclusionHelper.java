package de.cytetix.projectdoc.atlassian.confluence.tools.fragments;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionRefMacro;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.LinkUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReference;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supports the handling and analysis of transclusion macros.
 */
public class TransclusionHelper
{
  // ********************************* Constants *********************************

  private static final Logger LOG = LoggerFactory
      .getLogger(TransclusionHelper.class);

  /**
   * The name of the pseudo page that represents the current context page.
   */
  public static final String SELF = "@self";

  /**
   * The parameter name for the document to be transcluded from.
   */
  public static final String PARAM_DOCUMENT = "document";

  /**
   * The alternative parameter name for the document to be transcluded from.
   * It is used if {@link #PARAM_DOCUMENT} is blank.
   */
  private static final String PARAM_DOCUMENT_NAME = "document-name";

  // ****************************** Business Methods *****************************

  /**
   * Calculates the document title for the transcluding page.
   * <p>
   * If no document title is provided or the title is the {@value #SELF} token
   * representing the current page, the display title of the current page is
   * used instead.
   * <p>
   * 
   * @param parameters
   *          the parameters of the macro.
   * @param conversionContext
   *          the context of the current page.
   * @return the document title, or {@value #SELF} if there is no current page.
   */
  public static String calcDocumentTitle(
      final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
    // A blank or missing title and an explicit "@self" are treated alike, both meaning the current
    // page.
    String documentTitle = getDocumentTitleAsSelf(parameters);
    if (SELF.equals(documentTitle))
    {
      final ContentEntityObject entity = conversionContext.getEntity();
      // Falls back to the literal token when rendering without a page, so the result is never
      // null.
      documentTitle = entity != null ? entity.getDisplayTitle() : SELF;
    }

    return documentTitle;
  }

  /**
   * Extracts the document title as a parameter from the macro.
   * <p>
   * It calculates the document title as provided via the macro. In case the
   * string is blank {@code null} is returned.
   * <p>
   * 
   * @param macroParameters
   *          the parameters of the macro.
   * @return the document title or {@code null}.
   */
  public static String getDocumentTitle(final Map<String, String> macroParameters)
  {
    // The "document" parameter wins; "document-name" is consulted only when "document" is blank,
    // and the result may still be null or blank.
    String name = MacroUtils.getParameter(macroParameters, PARAM_DOCUMENT, null);
    if (StringUtils.isBlank(name))
    {
      name = MacroUtils.getParameter(macroParameters, PARAM_DOCUMENT_NAME, null);
    }

    return name;
  }

  private static String getDocumentTitleAsSelf(final Map<String, String> macroParameters)
  {
    String documentTitle = getDocumentTitle(macroParameters);
    if (StringUtils.isBlank(documentTitle))
    {
      documentTitle = SELF;
    }
    return documentTitle;
  }

  /**
   * Generates a fragment id from the parameters of the macro.
   * <p>
   * The macro may define the sub ids <em>ids</em> and <em>tags</em> to further
   * qualify the fragment.
   * </p>
   * 
   * @param parameters
   *          the parameters that may further specify the fragment.
   * @param pageId
   *          the id of the page the fragment is contained in.
   * @return the fragment id.
   */
  public static PageFragmentId createPageFragmentId(
      final Map<String, String> parameters, final Long pageId)
  {
    return createPageFragmentId(parameters, pageId, null);
  }

  /**
   * Generates a fragment id from the parameters of the macro.
   * <p>
   * The macro may define the sub ids <em>ids</em> and <em>tags</em> to further
   * qualify the fragment.
   * </p>
   * 
   * @param parameters
   *          the parameters that may further specify the fragment.
   * @param pageId
   *          the id of the page the fragment is contained in.
   * @param transclusionIdSpecifier
   *          the specifier of the transclusion macro. If blank, no specifier
   *          is added to the fragment id.
   * @return the fragment id.
   */
  public static PageFragmentId createPageFragmentId(
      final Map<String, String> parameters, final Long pageId,
      final String transclusionIdSpecifier)
  {
    // Both sub ids default to empty, so a macro with neither yields "/#/", or "/#spec/" with a
    // specifier; for example ids "a" and tags "t" give "a/#/t".
    final String idString = MacroUtils.getParameter(parameters, "ids", "");
    final String tagString = MacroUtils.getParameter(parameters, "tags", "");

    final String fragmentId = idString
        + (StringUtils.isBlank(transclusionIdSpecifier) ? "/#/"
            : "/#" + transclusionIdSpecifier + '/')
        + tagString;
    final PageFragmentId id = new PageFragmentId(pageId, fragmentId);
    return id;
  }

  /**
   * Calculate all the document page titles that are used for transclusion on
   * the given page.
   * <p>
   * The following steps are done to calculate the refs:
   * <ol>
   * <li>If the macro parameters contain a document title, only this title is
   * returned.</li>
   * <li>It is determined whether a property ref is present. When that is not
   * the case, no further results are found.</li>
   * <li>If the macro parameters contain a ref document, a new
   * {@link RenderingPropertiesDocument} is created for it.</li>
   * <li>With the property reference, the property is looked up on the ref
   * document (see above) and the pages linked from the property are
   * determined. Only pages that could be found are returned.</li>
   * </ol>
   * 
   * @param rootDocument
   *          the props document to take the property from. If the macro defines
   *          a ref document, it is not this document that is used for the
   *          property reference.
   * @param macroName
   *          the name of the macro where the params stem from.
   * @param parameters
   *          the parameters of the macro.
   * @return the space key and page titles of the referenced page.
   */
  public static List<String> getDocumentTitles(
      final RenderingPropertiesDocument rootDocument, final String macroName,
      final Map<String, String> parameters)
  {
    final String documentTitle = getDocumentTitle(parameters);
    // A blank but non-null title still takes this branch and is returned as a single entry; only
    // null falls through to the property lookup.
    if (null != documentTitle)
    {
      return Collections.singletonList(documentTitle);
    }

    final List<String> documentTitles = new ArrayList<>();
    final String propertyName = getPropertyRefName(rootDocument.getI18n(), macroName,
        parameters);
    // With no property reference the result is an empty mutable list.
    if (StringUtils.isNotBlank(propertyName))
    {
      final RenderingPropertiesDocument refDocument = calcRefDocument(rootDocument,
          parameters);

      // Without a page on the ref document, its property links cannot be resolved, so nothing is
      // returned.
      final Page page = refDocument.getPage();
      if (null != page)
      {
        final DocumentProperty property = refDocument.getProperty(propertyName);
        if (property != null)
        {
          final List<PageReference> refs = LinkUtils.calcPageReferences(page, property);
          for (final PageReference ref : refs)
          {
            final Page referencedPage = refDocument.getPage(ref);
            if (referencedPage != null)
            {
              final String spaceKey = referencedPage.getSpaceKey();
              final String pageTitle = referencedPage.getDisplayTitle();
              // Entries are "SPACE:Title" so pages with the same title in different spaces stay
              // apart.
              final String pageDocumentTitle = spaceKey + ':' + pageTitle;
              // Several links may point to the same page; duplicates are dropped while the order
              // of first appearance is kept.
              if (!documentTitles.contains(pageDocumentTitle))
              {
                documentTitles.add(pageDocumentTitle);
              }
            }
          }
        }
        else if (LOG.isDebugEnabled())
        {
          LOG.debug("Found no property named '{}' on document '{}'.", propertyName,
              PageUtils.toReferenceString(page));
        }
      }
    }

    return documentTitles;
  }

  /**
   * Calculate all the document page titles that are used for transclusion on
   * the given page.
   * <p>
   * The following steps are done to calculate the refs:
   * <ol>
   * <li>If the macro parameters contain a document title, only this title is
   * returned.</li>
   * <li>It is determined whether a property ref is present. When that is not
   * the case, no further results are found.</li>
   * <li>If the macro parameters contain a ref document, a new
   * {@link RenderingPropertiesDocument} is created for it.</li>
   * <li>With the property reference, the rendered value of the property on the
   * ref document (see above) is split by commas into the document titles.</li>
   * </ol>
   * 
   * @param rootDocument
   *          the props document to take the property from. If the macro defines
   *          a ref document, it is not this document that is used for the
   *          property reference.
   * @param macroName
   *          the name of the macro where the params stem from.
   * @param parameters
   *          the parameters of the macro.
   * @return the document titles.
   */
  public static List<String> getAllDocumentTitles(
      final RenderingPropertiesDocument rootDocument, final String macroName,
      final Map<String, String> parameters)
  {
    // Same precedence as getDocumentTitles, but titles are taken from the rendered property text,
    // so they are not checked against existing pages.
    final String documentTitle = getDocumentTitle(parameters);
    if (null != documentTitle)
    {
      return Collections.singletonList(documentTitle);
    }

    final String propertyName = getPropertyRefName(rootDocument.getI18n(), macroName,
        parameters);
    if (StringUtils.isNotBlank(propertyName))
    {
      final RenderingPropertiesDocument refDocument = calcRefDocument(rootDocument,
          parameters);

      final DocumentProperty property = refDocument.getProperty(propertyName);
      final Page page = refDocument.getPage();
      if (null != page && property != null)
      {
        // The comma split produces the titles exactly as rendered; no space key is added and no
        // de-duplication is done.
        return Utils.splitByCommaToList(property.getNormalizedRenderedValue());
      }
    }

    return Collections.emptyList();
  }

  private static RenderingPropertiesDocument calcRefDocument(
      final RenderingPropertiesDocument rootDocument,
      final Map<String, String> parameters)
  {
    // When no separate document is named, the property is read from the root document itself.
    final String documentRef = TransclusionRefMacro.getParameterDocument(parameters);
    final RenderingPropertiesDocument refDocument;
    if (null != documentRef)
    {
      refDocument = rootDocument.createDocument(documentRef);
    }
    else
    {
      refDocument = rootDocument;
    }
    return refDocument;
  }

  private static String getPropertyRefName(final I18NBean i18n, final String macroName,
      final Map<String, String> parameters)
  {
    String name = TransclusionRefMacro.getParameterPropertyRef(parameters);

    // Only the aspect sections macro has a default; for every other macro a blank name stays blank
    // and yields no titles.
    if (StringUtils.isBlank(name))
    {
      // The aspect sections macro defaults to the localized aspects property.
      if ("projectdoc-aspect-sections-macro".equals(macroName))
      {
        // The property name is localized, so the lookup follows the language of the root
        // document's i18n bean.
        name = i18n.getText("projectdoc.doctype.common.aspects");
        return name;
      }
    }

    return name;
  }

}
