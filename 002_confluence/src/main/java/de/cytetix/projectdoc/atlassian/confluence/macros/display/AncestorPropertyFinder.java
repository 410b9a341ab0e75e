/*
 * Looks through the ancestors of the current page for a projectdoc document whose doctype matches
 * a requested set, and passes that ancestor's document to a caller-supplied RenderContentFunction.
 * The requested doctypes come from a configurable parameter, or else from the current document's
 * own doctype. The walk follows the order returned by AncestorPageHelper.getReverseAncestors and
 * stops at the first match. It also stops at the first non-projectdoc ancestor, at an ancestor
 * document that cannot be loaded, or at an unreadable ancestor. A recursion check on the matched
 * ancestor can replace the content with an error box.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.AncestorPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.ReferenceHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.ReferenceUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class AncestorPropertyFinder
{
  /**
   * Logger.
   */
  private static final Logger LOG =
    LoggerFactory.getLogger(AncestorPropertyFinder.class);

  // --- members --------------------------------------------------------------

  private final ProjectdocUser user;
  private final I18NBean i18n;
  /**
   * Loads both the current document and each ancestor document, and also renders the ancestor
   * doctype property.
   */
  private final PropertiesDocumentCreator creator;

  /**
   * Helper to extract information about project documents.
   */
  private final ProjectdocPageHelper projectdocPageHelper;

  private final BootstrapManager bootstrapManager;
  private final PageManager pageManager;
  /**
   * The name of the parameter holding a comma-separated list of doctypes that ancestors are
   * matched against.
   */
  private final String ancestorDoctypeParameterName;

  // --- constructor ----------------------------------------------------------

  AncestorPropertyFinder(final ProjectdocUser user, final I18NBean i18n,
      final PropertiesDocumentCreator creator,
      final ProjectdocPageHelper projectdocPageHelper,
      final BootstrapManager bootstrapManager, final PageManager pageManager,
      final String ancestorDoctypeParameterName)
  {
    this.user = user;
    this.i18n = i18n;
    this.creator = creator;
    this.projectdocPageHelper = projectdocPageHelper;
    this.bootstrapManager = bootstrapManager;
    this.pageManager = pageManager;
    this.ancestorDoctypeParameterName = ancestorDoctypeParameterName;
  }

  // --- business -------------------------------------------------------------

  String renderContent(final Map<String, String> parameters,
      final ConversionContext conversionContext, final String propertyName,
      final String defaultNotSet,
      final RenderContentFunction renderContentFuntion)
  {
    // Any entity that is not a Page, or a current document that cannot be loaded, gives
    // defaultNotSet without any ancestor being examined.
    final ContentEntityObject entity = conversionContext.getEntity();
    if (!(entity instanceof Page))
    {
      return defaultNotSet;
    }

    final Page page = (Page) entity;
    final ConfluenceDocument referringConfluenceDocument =
        new PageConfluenceDocument(page);
    final long referringEntityId = referringConfluenceDocument.getId();
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Loading current projectdoc document for {}.",
          Long.valueOf(referringEntityId));
    }
    // This context loads the current document and is also the base that
    // CopyConversionContextHelper copies for each ancestor.
    final ConversionContext documentConversionContext =
        referringConfluenceDocument.createContext(conversionContext);
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(documentConversionContext);
    final ProjectdocDocument thisProjectdocDocument = creator
            .fetchProjectdocDocument(referringConfluenceDocument, loadContext);
    if (thisProjectdocDocument == null)
    {
      return defaultNotSet;
    }

    final Page referringPage = referringConfluenceDocument.getPage();

    // Records a reference to propertyName against the current page's space key and display title
    // before any ancestor is read.
    ReferenceUtils.handleReference(conversionContext, propertyName,
        referringConfluenceDocument.getSpaceKey(),
        referringConfluenceDocument.getDisplayTitle());

    // The localized doctype property name is used both to derive the requested doctypes and to
    // read each ancestor's doctype.
    final String doctypeName =
        i18n.getText("projectdoc.doctype.common.doctype");
    final Collection<String> requestedDoctypes =
        calcRequestedDoctype(parameters, doctypeName, thisProjectdocDocument);
    final CopyConversionContextHelper parentContextHelper = CopyConversionContextHelper
        .createFromParentContext(documentConversionContext);

    if (LOG.isDebugEnabled())
    {
      LOG.debug(
          "projectdoc document for {} loaded, start fetching parents of type '{}'.",
          Long.valueOf(referringEntityId), requestedDoctypes);
    }
    for (final Page parent : AncestorPageHelper.getReverseAncestors(referringPage))
    {
      final long parentPageId = parent.getId();
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Checking ancestor for {}: {}",
            Long.valueOf(referringEntityId), Long.valueOf(parentPageId));
      }

      // Returns from the whole search, not just this ancestor, so ancestors after a non-projectdoc
      // page are never examined.
      if (!projectdocPageHelper.isProjectdocDocument(parent))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug(
              "  Ancestor {}: {} is not a projectdoc document. Skipping ...",
              Long.valueOf(referringEntityId), Long.valueOf(parentPageId));
        }
        return defaultNotSet;
      }

      // An ancestor the user cannot view yields the no-permission fragment. The check is bypassed
      // in the Lucene runtime context and in the administration context.
      if (!user.hasPermissionsToView(parent) && !TransclusionMode
          .isLuceneRuntimeContext(conversionContext)
          && !AdministrationMode.isAdministrationContext(conversionContext))
      {
        return MacroUtils.noPermissionHtmlFragment();
      }

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Fetching projectdoc document for ancestor {} for descendant {}.",
            Long.valueOf(parentPageId), Long.valueOf(referringEntityId));
      }
      // Each ancestor gets its own context, copied from the current document's context, for
      // loading and rendering that ancestor.
      final ConversionContext parentContext = parentContextHelper.create(parent);
      final PropertiesLoadContext parentLoadContext =
          PropertiesLoadContext.createWithContext(parentContext);
      final ConfluenceDocument parentConfluenceDocument =
          new PageConfluenceDocument(parent);
      final PropertiesDocument parentDocument = creator
            .fetchDocument(parentConfluenceDocument, parentLoadContext);

      // A projectdoc ancestor whose document cannot be loaded ends the search with defaultNotSet.
      if (parentDocument == null)
      {
        return defaultNotSet;
      }

      // The doctype is rendered before matching because doDoctypesMatch compares the normalized
      // rendered value.
      final DocumentProperty parentDoctype = parentDocument.getProperty(doctypeName);
      if (parentDoctype != null)
      {
        parentDoctype.renderAndSet(parentContext, creator);
      }

      if (doDoctypesMatch(requestedDoctypes, parentDoctype))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Ancestor {} for descendant {} matches! Checking recursion ...",
              Long.valueOf(parentPageId), Long.valueOf(referringEntityId));
        }

        final ReferenceHelper referenceHelper =
            new ReferenceHelper(user, bootstrapManager, pageManager);
        // A non-null box means the ancestor and property are already being resolved in this
        // context, and the box is returned in place of content.
        final String errorMessageBox =
            referenceHelper.handleReferenceRecursion(parentContext,
                parentConfluenceDocument.getId(), propertyName,
                "displayAncestorDocumentProperty");
        if (errorMessageBox != null)
        {
          return errorMessageBox;
        }

        if (LOG.isDebugEnabled())
        {
          LOG.debug(
              "Ancestor {} for descendant {} detected no recursion. Handling references ...",
              Long.valueOf(parentPageId), Long.valueOf(referringEntityId));
        }

        if (LOG.isDebugEnabled())
        {
          LOG.debug("Ancestor {} for descendant {} handled references. Rendering content ...",
              Long.valueOf(parentPageId), Long.valueOf(referringEntityId));
        }
        // Whatever the function returns, including defaultNotSet, becomes the result; no further
        // ancestors are examined after the first match.
        final String content = renderContentFuntion.renderContent(parameters,
            parentContext, propertyName, defaultNotSet, parentDocument);
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Ancestor {} for descendant {} returns rendered content.",
              Long.valueOf(parentPageId), Long.valueOf(referringEntityId));
        }

        return content;
      }
    }

    // Reached only when every ancestor was readable, loadable and a projectdoc document, yet none
    // matched.
    return defaultNotSet;
  }

  /**
   * "#ANY" in the list matches every ancestor, even one without a doctype property. Otherwise the
   * match requires an exact string match. For example, a list of "a","b" and a rendered value of
   * "b" give true, while an empty list always gives false.
   */
  private boolean doDoctypesMatch(final Collection<String> requestedDoctypes,
      final DocumentProperty parentDoctype)
  {
    if (requestedDoctypes.contains("#ANY"))
    {
      return true;
    }
    else if (parentDoctype != null)
    {
      final String normalizedRenderedValue =
          parentDoctype.getNormalizedRenderedValue();
      for (final String requestedDoctype : requestedDoctypes)
      {
        if (normalizedRenderedValue.equals(requestedDoctype))
        {
          return true;
        }
      }
    }

    return false;
  }

  private Collection<String> calcRequestedDoctype(
      final Map<String, String> parameters, final String doctypeName,
      final ProjectdocDocument document)
  {
    final String requestedDoctypesString =
        MacroUtils.getParameter(parameters, ancestorDoctypeParameterName, null);
    // A non-blank parameter wins and is split by comma. For example, "a,#ANY" yields two entries,
    // and the "#ANY" entry makes any ancestor match.
    if (StringUtils.isNotBlank(requestedDoctypesString))
    {
      return Arrays.asList(Utils.splitByComma(requestedDoctypesString));
    }

    if (document == null)
    {
      // An empty list never matches in doDoctypesMatch, so renderContent then returns
      // defaultNotSet after walking the ancestors.
      return new ArrayList<String>(0);
    }

    final DocumentProperty doctypeProperty = document.getProperty(doctypeName);
    if (DocumentProperty.isBlankOriginal(doctypeProperty))
    {
      return new ArrayList<String>(0);
    }

    // Falls back to the current document's own doctype, compared with its normalized original
    // value, as a single immutable entry.
    return Collections.singleton(doctypeProperty.getNormalizedOriginalValue());
  }

  // --- inner classes --------------------------------------------------------

  public static interface RenderContentFunction
  {
    /**
     * Called once, with the first matching ancestor's document and that ancestor's conversion
     * context; its return value becomes the finder's result.
     */
    String renderContent(final Map<String, String> parameters,
        final ConversionContext conversionContext, final String propertyName,
        final String defaultNotSet, final PropertiesDocument parentDocument);
  }
}
