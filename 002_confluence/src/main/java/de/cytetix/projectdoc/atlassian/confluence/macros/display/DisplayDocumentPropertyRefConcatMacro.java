/*
 * Renders, for each named document or for the current page, a local property joined to a property
 * read from the document that a reference property points to. licensedExecute reads the parameters
 * once into a MacroConfig, stops early when a required name is blank, and otherwise calls
 * renderDocument for each document, joining the non-null results with ", ". renderDocument loads
 * the referring document, checks view rights, turns the reference property into a document name
 * and hands it to the inherited render method. createContent then orders the local and remote
 * values and may wrap them in one link. When nothing renders, the configured not-set text is
 * returned.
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
import de.cytetix.projectdoc.atlassian.confluence.tools.document.url.UrlPageInfoBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Delivers the value of a document property stored in another document. The
 * other document is referenced by an on the current page document that refers
 * to the other document.
 * <p>
 * Example: If there is a document property
 * <code>ASSOCIATED_SYTEM = EXampleSystem,</code> another document
 * <code>ExampleSystem</code> defines the shortcut <code>SY-01</code>, then this
 * macro can be configured to render <code>ASSOCIATED_SYTEM</code> and
 * <code>SY-01</code> simultaneously.
 * </p>
 */
public class DisplayDocumentPropertyRefConcatMacro
    extends AbstractDisplayDocumentPropertyRefMacro {
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  private static final String PARAM_DOCUMENTS = "local-document";

  private static final String PARAM_LOCAL_PROPERTY = "local-property";

  /**
   * Names the property on the referring document whose normalized rendered value is taken as the
   * name of the referred document.
   */
  private static final String PARAM_LOCAL_PROPERTY_DOCUMENT_REF = "local-property-document-ref";

  /**
   * Names the property read from the referred document; it is passed to the inherited render
   * method.
   */
  private static final String PARAM_REFERRED_PROPERTY_NAME = "referred-property-name";

  private static final String PARAM_DELIMITER = "delimiter";

  /**
   * When true the remote value comes first and the local value last; otherwise the local value
   * leads.
   */
  private static final String PARAM_APPEND_LOCAL = "append-local";

  // ****************************** Inner Classes *****************************

  private final class MacroConfig {
    /**
     * Kept so that the delimiter, append-local, prepend and add-link options can be read from the
     * map when they are needed.
     */
    private final Map<String, String> parameters;
    private final String localPropertyName;
    private final String documentRefPropertyName;
    private final String referredPropertyName;
    /**
     * A null array makes licensedExecute render a single document with a null name and the
     * original context.
     */
    private final String[] referingDocumentNames;
    private final String defaultNotSet;

    private MacroConfig(final Map<String, String> parameters) {
      this.parameters = parameters;
      this.referingDocumentNames = getDocuments(parameters, PARAM_DOCUMENTS);
      this.localPropertyName =
          getParameter(parameters, PARAM_LOCAL_PROPERTY, null);
      this.documentRefPropertyName = getParameter(parameters,
          PARAM_LOCAL_PROPERTY_DOCUMENT_REF, null);
      this.referredPropertyName =
          getParameter(parameters, PARAM_REFERRED_PROPERTY_NAME, null);
      this.defaultNotSet = getDefaultNotSet(parameters);
    }

    /**
     * Defaults to the empty string, so the values are joined directly: "Sys" and "SY-01" give
     * "SysSY-01".
     */
    private String getDelimiter() {
      final String delimiter = getParameter(parameters, PARAM_DELIMITER, "");
      return delimiter;
    }

    private boolean isAppendLocal() {
      final boolean appendLocal =
          getParameterAsBoolean(parameters, PARAM_APPEND_LOCAL, "");
      return appendLocal;
    }

    /**
     * Yields a line break that is placed before the combined value when a newline prepend is
     * requested, otherwise nothing.
     */
    private String getPrepend() {
      final boolean prepend = isPrependNewline(parameters);
      return prepend ? "<br/>" : "";
    }

    /**
     * All three property names must be non-blank; the document list is optional.
     */
    private boolean isRequiredParameterMissing() {
      final boolean missing =
          StringUtils.isBlank(documentRefPropertyName)
              || StringUtils.isBlank(referredPropertyName)
              || StringUtils.isBlank(localPropertyName);
      return missing;
    }

    @Override
    public String toString() {
      return ToStringBuilder.reflectionToString(this,
          ToStringStyle.SHORT_PREFIX_STYLE);
    }

  }

  // ****************************** Constructors ******************************

  public DisplayDocumentPropertyRefConcatMacro(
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
    final MacroConfig config = new MacroConfig(parameters);

    // Returns before any document is loaded or any context is copied.
    if (config.isRequiredParameterMissing()) {
      return config.defaultNotSet;
    }

    final String[] documents = config.referingDocumentNames;
    if (documents != null) {
      final StringBuilder buffer = new StringBuilder(1024);
      // Each document is rendered in its own context copied from the original, so no render works
      // on a context that an earlier render has already used.
      final CopyConversionContextHelper copier =
          CopyConversionContextHelper.createFromContext(conversionContext);

      for (final String document : documents) {
        final ConversionContext copyContext = copier.create();
        final String link = renderDocument(parameters, body, copyContext,
            config, document);
        // Documents that yield null are skipped without leaving an extra separator: for A, B and C
        // where B yields null, the result is "a, c".
        if (link != null) {
          if (buffer.length() > 0) {
            buffer.append(", ");
          }
          buffer.append(link);
        }
      }

      // If every document yielded null, control falls through to the not-set text.
      if (buffer.length() > 0) {
        return buffer.toString();
      }
    } else {
      final String link = renderDocument(parameters, body, conversionContext,
          config, null);
      if (link != null) {
        return link;
      }
    }

    return config.defaultNotSet;
  }

  private String renderDocument(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext,
      final MacroConfig config, final String document)
      throws MacroExecutionException {
    final ConfluenceDocument confluenceDocument =
        creator.createConfluenceDocument(conversionContext, body, document);
    final I18NBean i18n = user.createI18n();
    // Runs before the null check, so the phantom reference is rendered even when no Confluence
    // document could be created.
    renderDirectPhantomReference(i18n, conversionContext, document,
        confluenceDocument, config.documentRefPropertyName);

    if (confluenceDocument == null) {
      return null;
    }

    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    final PropertiesDocument referingDocument =
        creator.fetchDocument(confluenceDocument, loadContext);
    if (referingDocument == null) {
      return null;
    }

    // The view-permission check is waived while rendering for the Lucene index or in an
    // administration context.
    if (!user.hasPermissionsToView(referingDocument)
        && !TransclusionMode.isLuceneRuntimeContext(conversionContext)
        && !AdministrationMode.isAdministrationContext(conversionContext)) {
      return null;
    }

    final DocumentProperty localProperty =
        referingDocument.getProperty(config.localPropertyName);

    // A blank local property drops this document entirely, so the remote value is never shown on
    // its own.
    if (DocumentProperty.isBlank(creator, conversionContext,
        referingDocument.getProjectdocDocument(), localProperty)) {
      return null;
    }

    final DocumentProperty referredDocumentProperty =
        referingDocument.getProperty(config.documentRefPropertyName);
    if (referredDocumentProperty == null) {
      return null;
    }

    final ConversionContext referingContext =
        referingDocument.createContext(conversionContext);
    // The reference property is rendered in a context nested under the referring document's
    // context, and its normalized result is the referred document name.
    final ConversionContext offTopicContext =
        referingDocument.createContext(referingContext);
    referredDocumentProperty.renderAndSet(offTopicContext, creator);
    final String referredDocumentName =
        referredDocumentProperty.getNormalizedRenderedValue();
    if (StringUtils.isBlank(referredDocumentName)) {
      return null;
    }

    try {
      // Resolves the referred property on the named document; a cycle of property references
      // surfaces as PropertyPathRecursionException.
      final RenderedDocumentValue remoteValue =
          render(i18n, parameters, body, conversionContext,
              config.referredPropertyName, confluenceDocument,
              referredDocumentName, referingContext, referingDocument,
              referredDocumentProperty);

      if (StringUtils.isBlank(remoteValue.displayContent)) {
        return null;
      }

      // The local value is rendered in the caller's context, not in the referring document's
      // context.
      final String localValueString =
          localProperty.renderAndSet(conversionContext, creator);
      final String prepend = config.getPrepend();
      final String delimiter = config.getDelimiter();

      // Error output is returned unchanged, without the local value, the delimiter or a link.
      if (PropertyPathTracker.hasErrorMessageBox(remoteValue.displayContent)) {
        return remoteValue.displayContent;
      }

      final String content =
          createContent(config, remoteValue.referredDocument, delimiter,
              remoteValue.displayContent, localValueString, prepend);
      return content;
    } catch (final PropertyPathRecursionException e) {
      // The recursion is rendered as an error page instead of being thrown, so the page still
      // renders.
      return PropertyPathTracker.renderRecursivePropertyReferencesErrorPage(
          bootstrapManager, pageManager, i18n, e,
          "displayRefConcatDocumentProperty");
    }
  }

  /**
   * With prepend "<br/>", local "Sys", delimiter " / " and remote "SY-01", the result is "<br/>Sys
   * / SY-01". With append-local set, it is "<br/>SY-01 / Sys".
   */
  private String createContent(final MacroConfig config,
      final ConfluenceDocument referencedDocument, final String delimiter,
      final String remoteValueString, final String localValueString,
      final String prepend) {
    final String content;
    if (config.isAppendLocal()) {
      content =
          prepend + remoteValueString + delimiter + localValueString;
    } else {
      content =
          prepend + localValueString + delimiter + remoteValueString;
    }

    // Linking is off unless the add-link parameter turns it on.
    final boolean isAddLink = isAddLink(config.parameters, "false");
    if (isAddLink) {
      final StringBuilder buffer = new StringBuilder(128);
      // Existing anchors are removed first, because HTML does not allow one anchor inside another.
      // Any prepended line break stays inside the new link text.
      final String noLinksContent = HtmlUtils.removeLinks(content);
      final boolean contentIsAnUri = UrlPageInfoBuilder.isUri(noLinksContent);
      // If the stripped text is itself a URI it becomes the target; otherwise the link points to
      // the referred document under the web application's context path.
      final String url = contentIsAnUri ? noLinksContent
          : bootstrapManager.getWebAppContextPath()
              + referencedDocument.getUrlPath();
      buffer.append("<a href=\"" + url + "\" ");

      // Only links to the referred document carry its projectdoc id; URI links do not.
      if (!contentIsAnUri) {
        buffer.append("data-projectdoc-id")
            .append("=\"")
            .append(referencedDocument.getId()).append('"');
      }

      buffer.append('>');
      buffer.append(noLinksContent).append("</a>");

      return buffer.toString();
    }

    return content;
  }

}
