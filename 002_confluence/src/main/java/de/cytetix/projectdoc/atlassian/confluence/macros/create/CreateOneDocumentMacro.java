/*
 * Renders, inline and without a body, either a button that creates a page or a link to an existing
 * page, depending on whether a page with the computed title exists in the target space.
 * licensedExecute resolves the space key and the title, and expands placeholders in the title
 * through ContextProviderHelper. It then looks the page up through PageManager and either hands
 * off to RenderTemplateButtonHelper for the button or builds the link in renderLink. The link text
 * is the document's name property when a projectdoc document exists for the page, and the page's
 * display title otherwise.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.create;

import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocConversionContextAdapter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderHelper;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.ReferenceUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Decides if the document defined by the supplied paramters exists in
 * Confluence. If not, the user gets a button to create the document. Otherwise,
 * a link is rendered.
 *
 */
public class CreateOneDocumentMacro extends LicenseMacro {

  //
  // CONSTANTS
  //

  private static final String PARAM_TITLE = "title";
  /**
   * Optional. When it is absent, the space of the page being rendered is used.
   */
  private static final String PARAM_SPACE_KEY = "space-key";

  /**
   * When true, an existing page renders as an empty string instead of a link, so the macro is
   * visible only while the page is still missing.
   */
  private static final String PARAM_FADE_ON_CREATION = "fade-on-creation";

  /**
   * The identifier of the parameter for the label of a button.
   */
  private static final String PARAM_BUTTON_LABEL = "button-label";

  /**
   * The identifier of the parameter for the mode
   * ({@code default}|{@code subpage}).
   */
  private static final String PARAM_MODE = "mode";

  //
  // FIELDS
  //

  private final ProjectdocUser user;
  private final BootstrapManager bootstrapManager;
  private final ProjectdocDoctypeService doctypeService;
  private final PageManager pageManager;
  private final SpaceManager spaceManager;

  /**
   * Used only to build the ContextProviderHelper that replaces placeholders in the title.
   */
  private final ContentPropertyService contentPropertyService;

  /**
   * Used only through a RenderTemplateButtonHelper that is created on each call for the
   * missing-page case.
   */
  private final CreateButtonTxService createButtonService;

  /**
   * Used both to load the document behind a page for the link text and by the placeholder helper.
   */
  private final ProjectdocDocumentService storeService;

  //
  // CONSTRUCTION
  //

  public CreateOneDocumentMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager,
      final ProjectdocDoctypeService doctypeService,
      final PageManager pageManager, final SpaceManager spaceManager,
      final ContentPropertyService contentPropertyService,
      final CreateButtonTxService createButtonService,
      final ProjectdocDocumentService storeService) {
    super(core);

    this.user = user;
    this.bootstrapManager = bootstrapManager;
    this.doctypeService = doctypeService;
    this.pageManager = pageManager;
    this.spaceManager = spaceManager;
    this.contentPropertyService = contentPropertyService;
    this.createButtonService = createButtonService;
    this.storeService = storeService;
  }

  /**
   * Holds the title after mode handling and placeholder replacement. The same value is used for
   * reference handling, for the page lookup and as the title of a page created from the button.
   */
  private static final class Titles {
    private final String pageTitle;

    private Titles(final String pageTitle) {
      super();
      this.pageTitle = pageTitle;
    }
  }

  //
  // INTERFACE Macro
  //

  @Override
  public BodyType getBodyType() {
    return BodyType.NONE;
  }

  @Override
  public OutputType getOutputType() {
    return OutputType.INLINE;
  }

  //
  // HELPER
  //

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException {
    final String spaceKey = MacroUtils.getParameter(parameters, PARAM_SPACE_KEY,
        context.getSpaceKey());
    final String rawPageTitle = MacroUtils.getParameter(parameters, PARAM_TITLE,
        null);

    // The title has to be resolved before the lookup, because subpage mode appends a suffix and
    // placeholders are replaced there.
    final Titles titles = handlePage(parameters, context, rawPageTitle);

    final I18NBean i18n = user.createI18n();

    ReferenceUtils.handleReferencingReference(i18n, context, spaceKey,
        titles.pageTitle);

    // A null page means no page with exactly this title exists in the space, and that selects the
    // create-button branch.
    final Page page = pageManager.getPage(spaceKey, titles.pageTitle);
    final String content;
    if (page == null) {
      final Space space = spaceManager.getSpace(spaceKey);

      final RenderTemplateButtonHelper helper =
          new RenderTemplateButtonHelper(bootstrapManager, doctypeService,
              createButtonService, PARAM_BUTTON_LABEL);

      // The resolved title is handed over as the new page's title. A null link label makes the
      // helper fall back to the label parameter or its default label key.
      final BlueprintRenderResult result = helper.renderTemplateButton(
          parameters, context, space, titles.pageTitle, null);
      // A blueprint that cannot be rendered is reported as an error block instead of a button.
      if (!result.isSuccessful()) {
        return result.renderErrorMessage(i18n);
      }

      content = result.getContent();
    } else {
      // A page the user may not view is hidden behind a no-permission fragment. The check is
      // skipped when rendering runs in the Lucene runtime or in an administration context.
      if (!user.hasPermissionsToView(page)
          && !TransclusionMode.isLuceneRuntimeContext(context)
          && !AdministrationMode.isAdministrationContext(context)) {
        return MacroUtils.noPermissionHtmlFragment();
      }

      // The flag defaults to false, so an existing page normally shows as a link.
      if (MacroUtils.getParameterAsBoolean(parameters, PARAM_FADE_ON_CREATION,
          "false")) {
        content = "";
      } else {
        content = renderLink(page);
      }
    }

    return content;
  }

  private String renderLink(final Page page) {
    // The web application context path is prepended to the page's URL path to form the link
    // target.
    final String url = bootstrapManager.getWebAppContextPath() + page.getUrlPath();

    final I18NBean i18n = user.createI18n();

    final StringBuilder buffer = new StringBuilder(256);
    buffer.append("<a ");
    final String documentName = calcDocumentName(i18n, page);
    buffer.append("href=\"").append(EncodingUtils.htmlEncode(url)).append("\">")
        .append(EncodingUtils.htmlEncode(documentName))
        .append("</a>");

    final String linkMarkup = buffer.toString();

    // The key is built from the document name, lower-cased in the user's locale; for example, the
    // name Glossary gives projectdoc.label.glossary. If the bundle holds a non-blank text for that
    // key, the text is used as a template in which @link is replaced by the anchor markup.
    final String key = "projectdoc.label."
        + documentName.toLowerCase(user.fetchLocale());
    final String linkTemplate = i18n.getText(key);
    // A text equal to the key is treated as no translation, and the bare anchor is returned.
    if (StringUtils.isNotBlank(linkTemplate) && !key.equals(linkTemplate)) {
      return linkTemplate.replace("@link", linkMarkup);
    } else {
      return linkMarkup;
    }
  }

  /**
   * Loads the projectdoc document behind the page and returns the normalized value of the property
   * named by the localized name label. It falls back to the page's display title when there is no
   * document or no such property.
   */
  private String calcDocumentName(final I18NBean i18n, final Page page) {
    final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(page);
    final ConversionContext conversionContext = confluenceDocument.createContext();
    final PropertiesLoadContext loadContext = PropertiesLoadContext.createWithContext(conversionContext);
    
    final ProjectdocDocument document = storeService.getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);
    if (document != null) {
      final String nameName = i18n.getText("projectdoc.doctype.common.name");
      final DocumentProperty nameProperty = document.getProperty(nameName);
      if (nameProperty != null) {
        return nameProperty.getNormalizedOriginalValue();
      }
    }
    
    return page.getDisplayTitle();
  }

  private Titles handlePage(final Map<String, String> parameters,
      final ConversionContext context, final String rawPageTitle) {
    final ContextProviderHelper handler = createHandler(context);

    final String mode = getParameter(parameters, PARAM_MODE, "default");

    final String updatedPageTitle;
    // In subpage mode a parent title placeholder is appended; for example, Notes becomes Notes -
    // @parentPageTitle before replacement. Any other mode value, including the default, keeps the
    // raw title.
    if ("subpage".equals(mode)) {
      updatedPageTitle = rawPageTitle + " - @parentPageTitle";
    } else {
      updatedPageTitle = rawPageTitle;
    }

    final String pageTitle = handler.replaceAllPlaceholder(updatedPageTitle);

    return new Titles(pageTitle);
  }

  /**
   * A new helper is built on each call because it wraps the current conversion context.
   */
  private ContextProviderHelper createHandler(
      final ConversionContext conversionContext) {
    return new ContextProviderHelper(spaceAdminCenter, null, spaceManager, user,
        new ProjectDocConversionContextAdapter(conversionContext),
        contentPropertyService, pageManager, storeService, null);
  }
}
