package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.MacroParameterConfig;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceConfigConstants;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.PrintQuirkMode;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.MessageRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PermissionCheckHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.DocumentVerticalTableRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.css.CssClasses;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common base class for macros that render document properties on the page.
 */
public abstract class AbstractDocumentPropertiesMacro extends LicenseMacro {
  /**
   * Logging facility.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractDocumentPropertiesMacro.class);

  /**
   * Fallback parameter name indicating that the metadata should be hidden.
   */
  private static final String PARAM_HIDE = "hide";

  public static final String PARAM_ID = "id";

  /**
   * Parameter name for the CSS class of the rendered metadata.
   */
  private static final String PARAM_CSS = "css";

  /**
   * The parameter that is used to select a different document as the data
   * source for the metadata of this document.
   */
  public static final String PARAM_DELEGATE_DOCUMENT = "delegate-document";

  /**
   * The current user.
   */
  protected final ProjectdocUser user;

  /**
   * Built once per macro instance and shared by every render step: it fetches the properties
   * document, renders each property value and supplies the short description.
   */
  protected final PropertiesDocumentCreator creator;

  /**
   * When false, a macro preview gets a placeholder doctype without looking at the document or the
   * "doctype" parameter; when true, the doctype must come from the document's doctype property or
   * from that parameter.
   */
  protected final boolean requiresDoctypeProperty;

  /**
   * Used only, together with the permission manager, to decide whether the renderer gets the
   * "canEdit" or the "canViewOnly" access id.
   */
  private final GroupManager groupManager;

  private final PermissionManager permissionManager;

  /**
   * The creator is handed the same user as this macro, so document lookups and rendered values use
   * that user's view of the content.
   */
  protected AbstractDocumentPropertiesMacro(final CoreMacroServices core,
      final ProjectdocUser user, final boolean requiresDoctypeProperty) {
    super(core);

    this.user = user;
    this.groupManager = core.getGroupManager();
    this.permissionManager = core.getPermissionManager();
    this.requiresDoctypeProperty = requiresDoctypeProperty;

    this.creator = new PropertiesDocumentCreator(spaceAdminCenter, spaceManager,
        user, i18nService, pageManager, attachmentManager,
        xhtmlContentNoMetrics, storeService);
  }

  /**
   * The rich-text body carries the property table whose header cells name the properties to show.
   */
  @Override
  public Macro.BodyType getBodyType() {
    return Macro.BodyType.RICH_TEXT;
  }

  @Override
  public Macro.OutputType getOutputType() {
    return Macro.OutputType.BLOCK;
  }

  @Override
  public String execute(final Map<String, String> parameters, final String body,
      final ConversionContext context) throws MacroExecutionException {
    return super.execute(parameters, body, context);
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException {
    // Every localized name below, including the doctype, name, title and short description
    // property names, comes from this per-user bundle, so property names are matched in the user's
    // language.
    final I18NBean i18n = user.createI18n();

    // All later parsing uses this storage form; the rendered body passed in is only returned
    // unchanged in some page-preview cases.
    final String storageBody =
        this.getStorageBodyText(conversionContext, body);

    // Must run before the macro context is built, because subclasses change the parameters map in
    // place and the context must see those changes.
    overrideParameters(i18n, storageBody, parameters, conversionContext);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Rendering document properties marker macro.");
    }

    final ProjectdocMacroContext macroContext =
        createMacroContext(parameters, storageBody, conversionContext);

    final MacroParameterConfig parameterConfig =
        createMacroParameterConfig(macroContext);

    // The delegate self-reference check runs before any document is fetched, so a misconfigured
    // page shows only the error box.
    final DelegateDocumentHelper delegateDocumentHelper =
        new DelegateDocumentHelper(creator, pageManager);
    final DelegateDocumentHelper.DelegateDocumentRepresentative delegateDocument =
        delegateDocumentHelper.create(parameterConfig);
    final String misconfigurationMessage = createMisconfigurationMessage(i18n,
        parameterConfig, delegateDocument);
    if (null != misconfigurationMessage) {
      return misconfigurationMessage;
    }

    final boolean macroPreview = macroPreview(conversionContext);
    final boolean pagePreview = pagePreview(conversionContext);

    // Null when the conversion context has no entity, whether or not this is a preview.
    final PropertiesDocument document =
        providePropertiesDocument(conversionContext, storageBody, macroPreview,
            pagePreview);

    final String doctypeName =
        i18n.getText("projectdoc.doctype.common.doctype");
    final String doctypeParameterValue =
        getParameter(parameters, "doctype", null);

    final String doctype;
    if (document == null) {
      if (StringUtils.isBlank(doctypeParameterValue)) {
        return renderHelpAndErrorPageForTemplatePreview(i18n, doctypeName);
      } else if (pagePreview) {
        return body;
      } else {
        final String errorMessage = MacroUtils.renderHelpAndErrorPage(i18n,
            "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-properties-supplier-from-documents-macro.configError.documentsAndPropertiesMustNotBeBothEmpty");
        return errorMessage;
      }
    } else if (PropertiesDocumentCreator.isFake(doctypeName, document)) {
      doctype =
          calcDoctype(document, macroPreview, doctypeName, doctypeParameterValue);
      if (doctype == null) {
        return renderHelpAndErrorPage(i18n, doctypeName);
      } else if (pagePreview) {
        return body;
      }
    } else {
      doctype =
          calcDoctype(document, macroPreview, doctypeName, doctypeParameterValue);
    }

    if (doctype == null) {
      return renderHelpAndErrorPage(i18n, doctypeName);
    }

    // Reads "hide-metadata", falls back to the older "hide" name, and defaults to false.
    final boolean hidePerDefault =
        parameterConfig.getParameterAsBoolean("hide-metadata", PARAM_HIDE,
            "false");

    final String content;
    if (hidePerDefault) {
      content = createBoxOnly(macroContext, parameterConfig, i18n, storageBody,
          conversionContext, doctype, document);
    } else {
      content = createContent(macroContext, parameterConfig, i18n, storageBody,
          conversionContext, doctype, document);
    }

    // A non-null intro from a subclass goes in front of the rendered properties; null means no
    // intro.
    final String intro = hook(macroContext, document);
    if (intro == null) {
      return content;
    } else {
      return intro + content;
    }
  }

  /**
   * In a macro or page preview the storage body is wrapped as a properties-marker macro, so the
   * creator can read properties from unsaved content. Outside previews it passes a null body and
   * the creator works from the entity. Without an entity it returns null.
   */
  @Nullable
  private PropertiesDocument providePropertiesDocument(
      final ConversionContext conversionContext, final String storageBody,
      final boolean macroPreview, final boolean pagePreview) {
    final String body =
        (macroPreview || pagePreview) ? fakeDocument(storageBody) : null;

    if (conversionContext.getEntity() != null) {
      return creator.fetchRenderFromBodyOrFake(body, conversionContext);
    }

    return null;
  }

  /**
   * Precedence: the preview placeholder when no doctype is required, then the document's non-blank
   * original doctype property, then the non-blank "doctype" parameter, otherwise null. Example:
   * the property is blank and the parameter is "topic", so the result is "topic"; if both are
   * blank, null makes the caller show the doctype-required error.
   */
  private String calcDoctype(@Nullable final PropertiesDocument document,
      final boolean macroPreview, final String doctypeName,
      final String doctypeParameterValue) {
    final String doctype;
    if (!requiresDoctypeProperty && macroPreview) {
      doctype = "projectdoc-preview-without-doctype";
    } else {
      if (document != null) {
        final DocumentProperty doctypeProperty =
            document.getProperty(doctypeName);
        if (DocumentProperty.isBlankOriginal(doctypeProperty)) {
          if (StringUtils.isBlank(doctypeParameterValue)) {
            return null;
          }

          doctype = doctypeParameterValue;
        } else {
          doctype = doctypeProperty.getNormalizedOriginalValue();
        }
      } else {
        if (StringUtils.isBlank(doctypeParameterValue)) {
          return null;
        }

        doctype = doctypeParameterValue;
      }
    }
    return doctype;
  }

  /**
   * Returns an error box only when a non-blank delegate reference resolves to a document whose id
   * equals the current entity's id. With no entity, a blank reference or an unresolved delegate it
   * returns null, and rendering goes on.
   */
  protected String createMisconfigurationMessage(final I18NBean i18n,
      final MacroParameterConfig parameterConfig,
      final DelegateDocumentHelper.DelegateDocumentRepresentative delegateDocument) {
    final ContentEntityObject entity = parameterConfig.getEntity();
    if (entity != null) {
      final String delegateDocumentReference =
          delegateDocument.getDelegateDocumentReference();
      if (StringUtils.isNotBlank(delegateDocumentReference)) {
        final ConfluenceDocument delegateConfluenceDocument =
            delegateDocument.getDelegateConfluenceDocument();

        if (delegateConfluenceDocument != null) {
          final long delegatePageId = delegateConfluenceDocument.getId();
          if (delegatePageId == entity.getId()) {
            final String errorMessage = MacroUtils.renderHelpAndErrorPage(i18n,
                "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-properties-marker-macro.configError.delegateDocumentSelfReference");
            return errorMessage;
          }
        }
      }
    }

    return null;
  }

  /**
   * The body is inserted without escaping because it is already storage XHTML; the wrapper makes
   * it look like a saved properties-marker macro to the creator.
   */
  private String fakeDocument(final String body) {
    return "<ac:structured-macro ac:name=\""
        + "projectdoc-properties-marker"
        + "\"><ac:rich-text-body>" + body
        + "</ac:rich-text-body></ac:structured-macro>";
  }

  /**
   * Does nothing by default; subclasses may add, remove or rewrite entries in the given map, which
   * licensedExecute then uses.
   */
  protected void overrideParameters(final I18NBean i18n, final String body,
      final Map<String, String> parameters,
      final ConversionContext conversionContext) {
  }

  /**
   * Returns null by default, which licensedExecute reads as no intro markup.
   */
  protected String hook(final ProjectdocMacroContext macroContext,
      final PropertiesDocument document) {
    return null;
  }

  /**
   * Only the doctype property name is HTML-encoded into the message; title and reference text are
   * inserted as the bundle returns them. The outer box also carries the recursion-detection data
   * attribute, which the template-preview variant lacks.
   */
  private String renderHelpAndErrorPage(final I18NBean i18n,
      final String doctypeName) {
    final StringBuilder buffer = new StringBuilder(4096);

    final String title = i18n.getText("projectdoc.query.error.doctypeRequired.title");
    final String contents = i18n.getText("projectdoc.query.error.doctypeRequired",
        new String[] { EncodingUtils.htmlEncode(doctypeName) });
    final String ref =
        i18n.getText("projectdoc.query.error.doctypeRequired.more");

    buffer.append(
        "<div class=\"aui-message error projectdoc-box shadowed information-macro\" data-projectdoc-box-type=\"error\" data-projectdoc-no-property-value-but=\"recursion-detection\">\n");
    buffer.append("  <div class=\"box-icon box-icon-error\"></div>\n");
    buffer.append("  <div class=\"title\">").append(title).append("</div>\n");
    buffer.append("  <div class=\"message-content\">\n    <p>").append(contents)
        .append("</p>").append("    <p>").append(ref).append("</p>\n");
    buffer.append("  </div>\n</div>\n");

    final String error = buffer.toString();

    return error;
  }

  /**
   * Same box layout as renderHelpAndErrorPage, but it uses the doctypeRequired2 message keys and
   * has no recursion-detection attribute; it is used only when there is no document and no doctype
   * parameter.
   */
  private String renderHelpAndErrorPageForTemplatePreview(final I18NBean i18n,
      final String doctypeName) {
    final StringBuilder buffer = new StringBuilder(4096);

    final String title = i18n
        .getText("projectdoc.query.error.doctypeRequired2.title");
    final String contents =
        i18n.getText("projectdoc.query.error.doctypeRequired2",
            new String[] { EncodingUtils.htmlEncode(doctypeName) });
    final String ref = i18n
        .getText("projectdoc.query.error.doctypeRequired2.more");

    buffer.append(
        "<div class=\"aui-message error projectdoc-box shadowed information-macro\" data-projectdoc-box-type=\"error\">");
    buffer.append("  <div class=\"box-icon box-icon-error\"></div>\n");
    buffer.append("  <div class=\"title\">").append(title).append("</div>\n");
    buffer.append("  <div class=\"message-content\">\n    <p>").append(contents)
        .append("</p>").append("    <p>").append(ref).append("</p>\n");
    buffer.append("  </div>\n</div>\n");

    final String error = buffer.toString();

    return error;
  }

  /**
   * Calling init and then close with no rows in between yields the renderer's empty container,
   * which still carries its CSS classes and access id. The short description is placed before it
   * when extraction is on.
   */
  private String createBoxOnly(final ProjectdocMacroContext macroContext,
      final MacroParameterConfig parameterConfig, final I18NBean i18n,
      final String body, final ConversionContext context, final String doctype,
      final PropertiesDocument document) {
    final DocumentPropertiesRenderer renderer =
        createRenderer(macroContext, parameterConfig, i18n, doctype, document);
    renderer.init();
    renderer.close();

    final boolean extract = extractShortDescription(parameterConfig);
    if (extract) {
      final StringBuilder shortDescription =
          DocumentVerticalTableRenderer.renderShortDescription(i18n, document,
              context, creator);
      shortDescription.append(renderer);
      return shortDescription.toString();
    } else {
      return renderer.toString();
    }
  }

  /**
   * The flag comes from the "extract-short-description-from-metadata-table" parameter; when it is
   * set, the short description is shown above the box and left out of the rows.
   */
  protected boolean extractShortDescription(
      final MacroParameterConfig parameterConfig) {
    return DocumentVerticalTableRenderer.calcExtractShortDescriptionFlag(
        "extract-short-description-from-metadata-table", parameterConfig);
  }

  /**
   * When the renderer asks to skip, no rows are written and init and close are not called, yet the
   * renderer's string and an optional short description are still returned. Unlike createBoxOnly,
   * this passes an extra true flag to renderShortDescription.
   */
  private String createContent(final ProjectdocMacroContext macroContext,
      final MacroParameterConfig parameterConfig, final I18NBean i18n,
      final String body, final ConversionContext context, final String doctype,
      final PropertiesDocument document) {
    final boolean extract = extractShortDescription(parameterConfig);
    final String shortDescriptionName =
        i18n.getText("projectdoc.doctype.common.shortDescription");

    final DocumentPropertiesRenderer renderer =
        createRenderer(macroContext, parameterConfig, i18n, doctype, document);
    if (!renderer.skip()) {

      renderer.init();

      final PropertyNamesOrganizer propertyNames =
          readPropertyNames(parameterConfig, i18n, document, body);

      // Check mode keeps the document's property order and uses the body's names only as a filter;
      // otherwise the body's order decides the row order.
      if (propertyNames.isCheckMode()) {
        renderPropertiesWithCheck(i18n, macroContext, context, document,
            extract, shortDescriptionName, renderer, propertyNames);
      } else {
        renderPropertiesInOrder(i18n, macroContext, context, document, extract,
            shortDescriptionName, renderer, propertyNames);
      }

      renderer.close();
    }

    if (extract) {
      final StringBuilder shortDescription =
          DocumentVerticalTableRenderer.renderShortDescription(i18n, document,
              context, creator, true);
      shortDescription.append(renderer);
      return shortDescription.toString();
    } else {
      return renderer.toString();
    }
  }

  /**
   * Walks the document's non-artificial properties and renders only those whose names appear in
   * the body's header cells. An empty name set renders nothing. The delegate substitution runs
   * before the name filter, so it also runs for properties that are then skipped.
   */
  private void renderPropertiesWithCheck(final I18NBean i18n,
      final ProjectdocMacroContext macroContext,
      final ConversionContext context, final PropertiesDocument document,
      final boolean extract, final String shortDescriptionName,
      final DocumentPropertiesRenderer renderer,
      final PropertyNamesOrganizer propertyNames) {
    if (propertyNames.isEmpty()) {
      return;
    }

    for (final Map.Entry<String, DocumentProperty> entry : document
        .getNonArtificialProperties().entrySet()) {
      final String propertyName = entry.getKey();
      final DocumentProperty defaultProperty = entry.getValue();
      final DocumentProperty property = calcProperty(document, defaultProperty);

      if (!propertyNames.contains(propertyName)) {
        continue;
      }

      final boolean show = property.hasControl("show");
      final boolean mandatory = property.hasControl("mandatory");

      if (isToHide(i18n, macroContext, context, document, extract,
          shortDescriptionName, propertyName, property, show, mandatory)) {
        continue;
      }

      // renderAndSet stores the rendered value on the property, and isBlankRendered then checks
      // that stored value. A blank mandatory property becomes an error box, and a blank property
      // with a show control is rendered empty. Any other blank property is skipped.
      String renderedPropertyValue =
          property.renderAndSet(context, creator);
      if (property.isBlankRendered()) {
        if (property.hasControl("mandatory")) {
          renderedPropertyValue = createMandatoryMessage(i18n, propertyName);
        } else if (!property.hasControl("show")) {
          continue;
        }
      }

      renderer.renderProperty(property, propertyName, renderedPropertyValue);

      // Transclusion references are read only when debug logging is on, so a normal render does
      // not pay for them.
      if (LOG.isDebugEnabled()) {
        final String refs = property.getTransclusionReferences();
        if (StringUtils.isNotBlank(refs)) {
          LOG.debug("Transclusion references for {}: " + refs,
              document.getDocumentId());
        }
      }
    }
  }

  /**
   * A show or mandatory control always keeps the property. Otherwise it is hidden when it is null
   * or carries a hide control, or when isHidden finds it repeats the title or name. It is also
   * hidden when it is the short description and that is extracted above the table. Example: "Short
   * Description" with extraction on and no show control is hidden.
   */
  protected boolean isToHide(final I18NBean i18n,
      final ProjectdocMacroContext macroContext,
      final ConversionContext context, final PropertiesDocument document,
      final boolean extract, final String shortDescriptionName,
      final String propertyName, final DocumentProperty property,
      final boolean show, final boolean mandatory) {
    return !(show || mandatory) && (property == null
        || property.hasControl("hide")
        || isHidden(i18n, context, document,
            propertyName, property)
        || (extract && Objects.equals(shortDescriptionName, propertyName)));
  }

  /**
   * Follows the body's header-cell order; names the document does not have are skipped silently,
   * so a typo in the body just drops that row.
   */
  private void renderPropertiesInOrder(final I18NBean i18n,
      final ProjectdocMacroContext macroContext,
      final ConversionContext context, final PropertiesDocument document,
      final boolean extract, final String shortDescriptionName,
      final DocumentPropertiesRenderer renderer,
      final PropertyNamesOrganizer propertyNames) {
    for (final String propertyName : propertyNames) {
      final DocumentProperty defaultProperty =
          document.getProperty(propertyName);

      if (defaultProperty == null) {
        continue;
      }

      final DocumentProperty property = calcProperty(document, defaultProperty);

      final boolean show = property.hasControl("show");
      final boolean mandatory = property.hasControl("mandatory");

      if (isToHide(i18n, macroContext, context, document, extract,
          shortDescriptionName, propertyName, property, show, mandatory)) {
        continue;
      }

      String renderedPropertyValue =
          property.renderAndSet(context, creator);
      if (property.isBlankRendered()) {
        if (mandatory) {
          renderedPropertyValue = createMandatoryMessage(i18n, propertyName);
        } else if (!show) {
          continue;
        }
      }

      renderer.renderProperty(property, propertyName, renderedPropertyValue);
    }
  }

  /**
   * The property name is passed as the message argument, so the error box says which mandatory
   * property is empty.
   */
  private String createMandatoryMessage(final I18NBean i18n,
      final String propertyName) {
    final String title = i18n
        .getText("de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-properties-marker.mandatory-property.title");
    final String details = i18n.getText(
        "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-properties-marker.mandatory-property.details",
        new Object[] { propertyName });
    return MessageRenderer.renderErrorMessageBox(title, details);
  }

  /**
   * Every th element in the body, in document order, contributes its text as a property name; a
   * body without th cells gives an empty organizer. Subclasses may override this to take names
   * from elsewhere.
   */
  protected PropertyNamesOrganizer readPropertyNames(
      final MacroParameterConfig parameterConfig, final I18NBean i18n,
      final PropertiesDocument document, final String body) {
    final PropertyNamesOrganizer propertyNames =
        new PropertyNamesOrganizerSet();

    final Document xhtmlDocument = Jsoup.parse(body);
    final Elements ths = xhtmlDocument.getElementsByTag("th");
    for (final Element th : ths) {
      final String key = th.text();
      propertyNames.add(key);
    }

    return propertyNames;
  }

  /**
   * A substitute is built only when the property has a delegate control and the document has a
   * delegate. The property must also render blank, and the delegate must have a property of the
   * same name. The substitute keeps this property's name and section flag but takes the delegate's
   * value with adjusted controls; in every other case the property is returned unchanged.
   */
  private DocumentProperty calcProperty(final PropertiesDocument document,
      final DocumentProperty property) {
    if (property.hasControl("delegate")) {
      final ProjectdocDocument delegate =
          document.getProjectdocDocument().getDelegate();

      if (delegate != null) {
        final String propertyName = property.getName();
        if (DocumentProperty.isBlankRendered(property)) {
          final DocumentProperty delegateProperty =
              delegate.getProperty(propertyName);

          if (delegateProperty != null) {
            final Set<String> controls = adjustControls(property, delegateProperty);

            final DocumentProperty delegateFacadeProperty =
                DocumentProperty.create(property.getName(),
                    delegateProperty.getValue().cloneAndSetControls(controls),
                    property.isSection());
            return delegateFacadeProperty;
          }
        }
      }
    }

    return property;
  }

  /**
   * If the delegate's property has no delegate control, the result is a copy of this property's
   * controls without "delegate". Example: {delegate, mandatory} becomes {mandatory}. Otherwise the
   * property's own control set is returned as-is, delegate control included.
   */
  private Set<String> adjustControls(final DocumentProperty property,
      final DocumentProperty delegateProperty) {
    if (!delegateProperty.hasControl("delegate")) {
      final Set<String> controls =
          new HashSet<String>(property.getControls().getControls());
      controls.remove("delegate");
      return controls;
    }

    return property.getControls().getControls();
  }

  /**
   * Only "definition-list" selects the definition-list renderer; "table", the default, and any
   * other value give a table. Definition lists take CSS from "dl-class" with default
   * "simpleindent", while tables take "table-class" with no default. Both accept the "css"
   * parameter.
   */
  private DocumentPropertiesRenderer createRenderer(
      final ProjectdocMacroContext macroContext,
      final MacroParameterConfig parameterConfig, final I18NBean i18n,
      final String doctype, final PropertiesDocument document) {
    final String renderAs = macroContext
        .getPropertyAsString(SpaceConfigConstants.RENDER_METADATA_AS, "table");

    final String spaceKey = document.getSpaceKey();

    final PermissionCheckHelper checker =
        new PermissionCheckHelper(macroContext, permissionManager, groupManager,
            spaceAdminCenter);
    final String accessId =
        checker.hasEditPermissions(macroContext.getConversionContext())
            ? "canEdit"
            : "canViewOnly";

    if ("definition-list".equals(renderAs)) {
      final String specifiedCss = parameterConfig.calcCssClass(PARAM_CSS,
          "dl-class", "simpleindent");
      final String cssClass = calcCssClass(specifiedCss, spaceKey, doctype);

      final boolean definitionListQuirkModeEnabled = PrintQuirkMode
          .determineDefinitionListQuirkMode(macroContext);

      return new DisplayAsDefinitionList(macroContext, cssClass, doctype,
          accessId, definitionListQuirkModeEnabled);
    } else {
      final String specifiedCss = parameterConfig.calcCssClass(PARAM_CSS,
          "table-class", null);
      final String cssClass = calcCssClass(specifiedCss, spaceKey, doctype);
      return new DisplayAsTable(macroContext, cssClass, doctype, accessId);
    }
  }

  /**
   * A non-blank given class comes first, followed by a space, and the doctype and space-key
   * selectors are appended after it. Example: "simpleindent" yields "simpleindent " followed by
   * both selectors; a blank class yields only the selectors.
   */
  private String calcCssClass(final String cssClass, final String spaceKey,
      final String doctype) {
    final StringBuilder buffer = new StringBuilder(32);

    if (StringUtils.isNotBlank(cssClass)) {
      buffer.append(cssClass).append(' ');
    }

    CssClasses.addCssSelectorDoctype(buffer, doctype, false);
    CssClasses.addCssSelectorSpaceKey(buffer, spaceKey, true);

    return buffer.toString();
  }

  /**
   * The name property counts as hidden when its normalized rendered value equals the title's, and
   * the short name when it equals the name's. Example: name "Guide" and title "Guide" hides the
   * name. Both properties are rendered and their results stored as a side effect. With no title or
   * name property, nothing is hidden.
   */
  private boolean isHidden(final I18NBean i18n,
      final ConversionContext conversionContext,
      final PropertiesDocument document, final String propertyName,
      final DocumentProperty property) {
    final String nameName =
        i18n.getText("projectdoc.doctype.common.name");
    if (propertyName.equals(nameName)) {
      final DocumentProperty documentProperty = fetchTitle(i18n, document);
      if (documentProperty == null) {
        return false;
      }

      property.renderAndSet(conversionContext, creator);
      documentProperty.renderAndSet(conversionContext, creator);

      final boolean hide = DocumentProperty
          .equalsNormalizedRenderedValue(property, documentProperty);
      return hide;
    }

    final String shortNameName =
        i18n.getText("projectdoc.doctype.common.shortName");
    if (propertyName.equals(shortNameName)) {
      final DocumentProperty nameProperty = document.getProperty(nameName);
      if (nameProperty == null) {
        return false;
      }

      property.renderAndSet(conversionContext, creator);
      nameProperty.renderAndSet(conversionContext, creator);

      final boolean hide = DocumentProperty.equalsNormalizedRenderedValue(
          property, nameProperty);
      return hide;
    }

    return false;
  }

  /**
   * Returns null when the document has no property under the localized title name, which isHidden
   * treats as not hidden.
   */
  private DocumentProperty fetchTitle(final I18NBean i18n,
      final PropertiesDocument document) {
    final String titleName =
        i18n.getText("projectdoc.doctype.common.title");
    final DocumentProperty documentProperty = document.getProperty(titleName);
    return documentProperty;
  }
}
