/*
 * Renders a property of the document that a reference property on a given document, or on the
 * current page, points to. For example, ASSOCIATED_SYSTEM = SY-01 can show the title of SY-01.
 * licensedExecute resolves both property names and returns the not-set text when either is blank.
 * It then calls renderDocument once per listed document, each time on a fresh copy of the context,
 * and joins the non-null results with ", ". renderDocument loads the referring document, checks
 * view rights, renders the reference property to get a document name, and delegates to the
 * inherited render method.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Delivers the value of a document property stored in another document. The
 * other document is referenced by an on the current page document that refers
 * to the other document.
 * <p>
 * Example: If there is a document property
 * <code>ASSOCIATED_SYTEM = SY-01</code> then this macro can be configured to
 * render <code>title</code> or <code>urlLink</code> of <code>SY-01</code>.
 * </p>
 * <p>
 * This macro can be thought of as a refinement of
 * {@link DisplayDocumentPropertyMacro}.
 * </p>
 */
public class DisplayDocumentPropertyRefMacro
    extends AbstractDisplayDocumentPropertyRefMacro {
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  private static final String PARAM_DOCUMENT = "document";

  /**
   * Names the property read from the referred document.
   */
  private static final String PARAM_REFERRED_PROPERTY_NAME = "referred-property-name";

  // ****************************** Constructors ******************************

  public DisplayDocumentPropertyRefMacro(
      final CoreMacroServices coreMacroServices, final ProjectdocUser user,
      final BootstrapManager bootstrapManager,
      final LabelManager labelManager, final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder) {
    super(coreMacroServices, user, bootstrapManager, labelManager,
        searchManager, predefinedSearchBuilder);
  }

  // ******************************* Methods **********************************

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException {
    // A null result means no document was named, and the single render below uses a null document
    // name.
    final String[] documents = getDocuments(parameters, PARAM_DOCUMENT);

    final I18NBean i18n = user.createI18n();
    // Unlike the reference-only name, this property name is computed from the parameters with the
    // user's localization.
    final String propertyName = calcPropertyName(i18n, parameters);
    final String referredPropertyName =
        getParameter(parameters, PARAM_REFERRED_PROPERTY_NAME, null);
    final String defaultNotSet = getDefaultNotSet(parameters);
    // Both names are required; a blank one returns the not-set text before any document is loaded.
    if (StringUtils.isBlank(propertyName)
        || StringUtils.isBlank(referredPropertyName)) {
      return defaultNotSet;
    }

    if (documents != null) {
      final StringBuilder buffer = new StringBuilder(1024);
      // Every document is rendered in its own copy of the original context rather than in a shared
      // one.
      final CopyConversionContextHelper copier =
          CopyConversionContextHelper.createFromContext(conversionContext);

      for (final String document : documents) {
        final ConversionContext copyContext = copier.create();
        final String link =
            renderDocument(i18n, parameters, body, copyContext, propertyName,
                referredPropertyName, document);
        // Null results are skipped, and the ", " separator is added only between rendered values.
        if (link != null) {
          if (buffer.length() > 0) {
            buffer.append(", ");
          }
          buffer.append(link);
        }
      }

      if (buffer.length() > 0) {
        return buffer.toString();
      }
    } else {
      final String link =
          renderDocument(i18n, parameters, body, conversionContext,
              propertyName, referredPropertyName, null);
      if (link != null) {
        return link;
      }
    }

    // Reached when no document rendered anything, including the case where a list was given but
    // every entry yielded null.
    return defaultNotSet;
  }

  private String renderDocument(final I18NBean i18n,
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext,
      final String propertyName, final String referredPropertyName,
      final String document) throws MacroExecutionException {
    final ConfluenceDocument confluenceDocument =
        creator.createConfluenceDocument(conversionContext, body, document);

    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    final PropertiesDocument referingDocument =
        creator.fetchDocument(confluenceDocument, loadContext);

    // Runs after the fetch but before the null check, so the phantom reference is rendered even
    // when the referring document is missing.
    renderDirectPhantomReference(i18n, conversionContext, document,
        confluenceDocument, propertyName);

    if (referingDocument == null) {
      return null;
    }

    // Documents the user may not view yield null, except while indexing for Lucene or in an
    // administration context.
    if (!user.hasPermissionsToView(referingDocument)
        && !TransclusionMode.isLuceneRuntimeContext(conversionContext)
        && !AdministrationMode.isAdministrationContext(conversionContext)) {
      return null;
    }

    final DocumentProperty referredDocumentProperty =
        referingDocument.getProperty(propertyName);
    if (referredDocumentProperty == null) {
      return null;
    }

    final ConversionContext referingContext;
    // When the referring document is the page being rendered, its existing context is reused;
    // otherwise a context for the referring document is derived from the caller's context.
    if (referingDocument.getDocumentId() == conversionContext.getEntity()
        .getId()) {
      referingContext = conversionContext;
    } else {
      referingContext = referingDocument.createContext(conversionContext);
    }

    final ConversionContext offTopicContext =
        referingDocument.createContext(referingContext);
    // The reference property is rendered in a context nested one level further, and its normalized
    // value names the referred document.
    referredDocumentProperty.renderAndSet(offTopicContext, creator);
    final String referredDocumentName =
        referredDocumentProperty.getNormalizedRenderedValue();
    if (StringUtils.isBlank(referredDocumentName)) {
      return null;
    }

    try {
      final RenderedDocumentValue contentValue =
          render(i18n, parameters, body, conversionContext,
              referredPropertyName, confluenceDocument, referredDocumentName,
              referingContext, referingDocument, referredDocumentProperty);

      // A blank rendering becomes null, so the caller skips it or falls back to the not-set text.
      if (StringUtils.isBlank(contentValue.displayContent)) {
        return null;
      }

      return contentValue.displayContent;
    } catch (final PropertyPathRecursionException e) {
      // Recursive property references produce an error page in the output instead of an exception.
      return PropertyPathTracker.renderRecursivePropertyReferencesErrorPage(
          bootstrapManager, pageManager, i18n, e,
          "displayRefDocumentProperty");
    }
  }

}
