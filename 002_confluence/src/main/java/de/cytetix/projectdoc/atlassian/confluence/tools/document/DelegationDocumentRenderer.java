/*
 * When a document's own rendered body counts as empty, this renderer transcludes a titled section
 * of the document's delegate page into a caller-supplied buffer instead. render() decides whether
 * delegation applies, adjusts the shared macro parameter map for title, heading level and error
 * reporting, and then calls renderTranscludedSection. That method loads the delegate page, checks
 * that the user may view it, and hands the actual rendering to a TransclusionMacroHelper built
 * from the injected managers and services. The parameter map and the macro's conversion context
 * are changed in place, so the caller sees these changes after render returns.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.document.CreatorService;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionMacroHelper;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionMarkers;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionSuppressionArbiter;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionSuppressionArbiterFactory;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.FeaturesService;

import java.util.Map;

/**
 * Renders a section of the delegate of a document if the rendered body is
 * empty.
 */
public class DelegationDocumentRenderer {
  // ********************************* Fields *********************************

  // ---bundled-atlassian-plugins----------------------------------------------
  
  private final BootstrapManager bootstrapManager;
  
  private final XhtmlContentHandler xhtmlContent;

  private final PermissionManager permissionManager;

  private final GroupManager groupManager;

  private final SpaceManager spaceManager;
  
  private final PageManager pageManager;

  private final AttachmentManager attachmentManager;

  private final ProjectdocUser user;

  // ---services---------------------------------------------------------------

  private final I18nService i18nService;

  private final SpaceAdminCenter spaceAdminCenter;

  private final ProjectdocDocumentService projectdocService;

  private final FeaturesService featuresService;

  private final CreatorService creatorService;
  
  // ---fields-----------------------------------------------------------------

  private final Map<String, String> parameters;

  private final ConversionContext context;
  
  private final ProjectdocMacroContext macroContext;

  private final ProjectdocDocument document;
  
  private final String sectionTitle;
  
  /**
   * Body already produced for the document itself; it is tested for emptiness and is also given to
   * the transclusion suppression arbiter.
   */
  private final String renderedBody;

  private final TransclusionMarkers idMarkers;

  private final boolean isEnableHeadingNumbers;

  /**
   * Fixed at false and passed unchanged to every TransclusionMacroHelper this class builds.
   */
  private final boolean isAllowRefresh = false;

  /**
   * Output target owned by the caller; transcluded content is only ever appended to it, never
   * cleared or replaced.
   */
  private final StringBuilder buffer;

  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   */
  public DelegationDocumentRenderer(
      BootstrapManager bootstrapManager,
      XhtmlContentHandler xhtmlContent,
      PermissionManager permissionManager, 
      GroupManager groupManager,
      SpaceManager spaceManager, 
      PageManager pageManager, 
      AttachmentManager attachmentManager, 
      ProjectdocUser user, I18nService i18nService,
      SpaceAdminCenter spaceAdminCenter, 
      ProjectdocDocumentService projectdocService,
      FeaturesService featuresService, 
      CreatorService creatorService, 
      Map<String, String> parameters,
      ConversionContext context, 
      ProjectdocMacroContext macroContext, 
      ProjectdocDocument document,
      String sectionTitle,
      String renderedBody, 
      TransclusionMarkers idMarkers,
      boolean isEnableHeadingNumbers, 
      StringBuilder buffer) {
    // Stores references only, without validation; the parameter map and buffer stay shared with
    // the caller, so render() mutates the caller's objects.
    super();
    
    this.bootstrapManager = bootstrapManager;
    this.xhtmlContent = xhtmlContent;
    this.permissionManager = permissionManager;
    this.groupManager = groupManager;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.user = user;
    this.i18nService = i18nService;
    this.spaceAdminCenter = spaceAdminCenter;
    this.projectdocService = projectdocService;
    this.featuresService = featuresService;
    this.creatorService = creatorService;
    this.parameters = parameters;
    this.context = context;
    this.macroContext = macroContext;
    this.document = document;
    this.sectionTitle = sectionTitle;
    this.renderedBody = renderedBody;
    this.idMarkers = idMarkers;
    this.isEnableHeadingNumbers = isEnableHeadingNumbers;
    this.buffer = buffer;
  }

  // ********************************* Methods ********************************
  
  public boolean render() {
    final ProjectdocDocument delegate = document.getDelegate();
    // The "delegate" parameter defaults to "true", so delegation is attempted unless the macro
    // explicitly switches it off.
    if (delegate != null && MacroUtils.getParameterAsBoolean(parameters,
        "delegate", "true")) {
      // Boolean.parseBoolean yields false for a missing (null) parameter, so both ignore flags are
      // off by default.
      final boolean ignoreTemplateButtons = Boolean.parseBoolean(parameters
          .get("ignore-template-buttons"));
      final boolean ignoreElements = Boolean.parseBoolean(parameters
          .get("ignore-elements"));
      final EmptyPageBodyHelper emptyPageBodyHelper = EmptyPageBodyHelper
          .createIgnore(ignoreTemplateButtons, ignoreElements);
      final boolean isEmpty = emptyPageBodyHelper.isEmpty(renderedBody);
      if (isEmpty) {
        final ConversionContext conversionContext = macroContext
            .getConversionContext();
        // Without a conversion context nothing is rendered, and false is returned before any
        // parameter has been changed.
        if (null == conversionContext) {
          return false;
        } else {
          // The delegate-mode flag stays set even if the transclusion below fails; only the
          // heading level and error flag are rolled back.
          conversionContext.setProperty("de.cytetix.projectdoc.delegateMode",
              Boolean.TRUE);
        }

        // Only the exact string "false" hides the title; "FALSE", "no" or a missing value all keep
        // it shown.
        final boolean showTitle = !"false".equals(parameters
            .get("show-title"));
        String level = macroContext.getParameter("level", "*");
        if (!showTitle) {
          parameters.put("show-title", "false");
          parameters.put("de.cytetix.projectdoc.suppressTitleOverrule",
              "true");
          // When the title is hidden inside a transclusion, a numeric level is pushed one deeper,
          // capped at 6: "2" becomes "3" and "6" stays "6". The default "*" fails to parse and is
          // left unchanged.
          if (CopyConversionContextHelper.isTranscluded(conversionContext)) {
            try {
              final int levelAsInt = Integer.parseInt(level);
              level = String.valueOf(Math.min(levelAsInt + 1, 6));
            } catch (final NumberFormatException e) {
              // ignore
            }
          }
        }
        // Written whether or not the title is shown, so the helper always receives a level for
        // this rendering, "*" unless a level was given.
        parameters.put("taget-heading-level", level);

        // The console property defaults to true, so the missing-content error is suppressed unless
        // that property is turned off.
        final boolean suppressMissingTransclusionError = macroContext
            .getConsole().getPropertyAsBoolean(
                "delegate-document.suppress-error-message.section", true);
        if (suppressMissingTransclusionError) {
          parameters.put("render-error-on-no-content", "false");
        }

        // The section title is passed on its own and is also folded into a derived copy of the ID
        // markers for this section.
        if (renderTranscludedSection(buffer, context, delegate, sectionTitle, idMarkers
            .copyWith(sectionTitle))) {
          return true;
        } else {
          // On failure the heading-level entry is set to null rather than removed, and the error
          // flag is removed only if this call added it; the show-title changes remain in the map.
          parameters.put("taget-heading-level", null);
          if (suppressMissingTransclusionError) {
            parameters.remove("render-error-on-no-content");
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns false if the delegate's page does not exist, or if the user lacks view permission
   * outside a Lucene or administration context. Otherwise it appends whatever the helper produces
   * and returns true, even when that content is empty.
   */
  private boolean renderTranscludedSection(final StringBuilder buffer,
      final ConversionContext conversionContext,
      final ProjectdocDocument delegate, final String sectionTitle,
      final TransclusionMarkers idMarkers) {
    final ConfluenceUser confluenceUser = MacroUtils.getAuthenticatedUser();
    // The delegate's Confluence document ID is used directly as the page ID for the lookup.
    final Page transcludedPage = pageManager.getPage(delegate
        .getConfluenceDocumentId());
    if (null == transcludedPage) {
      return false;
    }

    if (!permissionManager.hasPermission(confluenceUser, Permission.VIEW,
        transcludedPage)) {
      // Indexing at Lucene runtime and administration contexts bypass the view check, so the
      // delegate section is rendered there even for users who cannot view the page.
      final boolean isAllowedAnyway = (TransclusionMode
          .isLuceneRuntimeContext(conversionContext))
          || AdministrationMode.isAdministrationContext(conversionContext);
      if (!isAllowedAnyway) {
        return false;
      }
    }

    final I18NBean i18n = user.createI18n();
    final String documentTitle = transcludedPage.getTitle();

    final TransclusionSuppressionArbiterFactory factory = new TransclusionSuppressionArbiterFactory(
        projectdocService, featuresService, spaceAdminCenter);

    // Built from the parameter map after render() has adjusted it, so the arbiter sees the
    // hidden-title, heading-level and error settings.
    final TransclusionSuppressionArbiter suppressionArbiter = factory
        .createTranclusionSuppressionArbiter(parameters, renderedBody,
            conversionContext);

    final TransclusionMacroHelper helper = createTransclusionHelper(i18n,
        suppressionArbiter);

    // Combines the page's content with the delegate's document data, so the helper reads
    // properties from the delegate page.
    final PropertiesDocument transcludedPropertiesDocument = new PropertiesDocument(
        new PageConfluenceDocument(transcludedPage), delegate);
    final String content = helper.createContent(parameters,
        conversionContext, documentTitle, transcludedPropertiesDocument,
        null, "", sectionTitle, idMarkers);
    buffer.append(content);
    return true;
  }

  /**
   * A new helper is built for each transclusion; heading numbering comes from the constructor, and
   * refresh is always disabled.
   */
  private TransclusionMacroHelper createTransclusionHelper(
      final I18NBean i18n,
      final TransclusionSuppressionArbiter suppressionArbiter) {
    return new TransclusionMacroHelper(suppressionArbiter,
        bootstrapManager, xhtmlContent, permissionManager, groupManager,
        spaceManager, pageManager, attachmentManager, user, i18nService,
        spaceAdminCenter, i18n, projectdocService, featuresService,
        creatorService, isEnableHeadingNumbers, isAllowRefresh);
  }
}
