/*
 * Renders the sections of a list of projectdoc documents as one HTML table for a query macro. The
 * nested Controller holds the macro's parsed display options and strips page fragments, and it is
 * handed on to the table renderer. createContent first settles whether heading numbers are on,
 * then renderAsTable builds a renderer, a transclusion box, a permission checker and a
 * transclusion content handler. It wires them into one DocumentVerticalTableRenderer, which writes
 * each document into a shared buffer. An empty document list yields null rather than an empty
 * string.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.MacroParameterConfig;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.document.CreatorService;
import de.cytetix.projectdoc.atlassian.confluence.document.DefaultPageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.document.ProjectdocDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionBox;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PermissionCheckHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.DocumentVerticalTableRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.FragmentCachingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacerCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.result.ShortReferenceMode;
import de.cytetix.projectdoc.atlassian.confluence.tools.sections.TransclusionContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.util.Translation;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.FeaturesService;

import java.util.List;
import java.util.Map;

/**
 * Helps to render query contents.
 *
 */
public final class DisplaySectionContentHelper extends DisplayContentHelper
{
  // ****************************** Inner Classes *******************************

  /**
   * The parameter values of the macro.
   */
  public static final class Controller implements PageFragmentNormalizer
  {
    public final PropertiesRenderMode renderMode;
    public final Map<String, String> parameters;
    public final boolean hideEmptyLines;
    public final boolean removeButtons;
    public final boolean renderHeadingAsLink;
    public final boolean suppressTableHeading;
    public final Translation translation;
    public final Headings headings;
    public final boolean insertShortNames;

    public Controller(final PropertiesRenderMode renderMode,
        final Map<String, String> parameters, final Headings headings)
    {
      this.renderMode = renderMode;
      this.parameters = parameters;
      // Missing parameters default to hiding empty rows and removing buttons, while headings are
      // rendered as links only when asked for.
      this.hideEmptyLines = MacroUtils
          .getParameterAsBoolean(parameters, PARAM_HIDE_EMTPY_ROW, "true");
      this.removeButtons = MacroUtils
          .getParameterAsBoolean(parameters, "remove-buttons", "true");
      this.renderHeadingAsLink = MacroUtils.getParameterAsBoolean(parameters,
          RENDER_HEADING_AS_LINK, "false");
      this.headings = headings;

      // An absent header-translations parameter yields an empty spec here, unlike the table
      // helper's controller, which passes null to Translation.fromString.
      final String translationSpec =
          MacroUtils.getParameter(parameters, "header-translations", "");
      translation = Translation.fromString(translationSpec);

      // Short reference mode is judged from the raw parameter map, not from a macro context.
      insertShortNames = ShortReferenceMode.isActive(parameters);

      suppressTableHeading = MacroUtils.getParameterAsBoolean(parameters,
          "suppress-table-heading", false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String normalize(final String pageFragment)
    {
      // A fresh normalizer is built on each call, configured only by the removeButtons option, so
      // the controller keeps no per-fragment state.
      final DefaultPageFragmentNormalizer normalizer =
          new DefaultPageFragmentNormalizer(removeButtons);

      return normalizer.normalize(pageFragment);
    }

  }

  // ********************************* Fields ***********************************

  private final SpaceAdminCenter spaceAdminCenter;

  private final Controller controller;

  private final AttachmentManager attachmentManager;

  private final ProjectdocMacroContext macroContext;

  private final ProjectdocDocumentService projectdocService;

  private final FeaturesService featuresService;

  private final TemplatePlaceholderReplacerCreator replacerCreator;

  private final CreatorService creatorService;

  private final GroupManager groupManager;

  private final ProjectdocUser user;

  private final I18nService i18nService;

  // ****************************** Constructors ******************************

  public DisplaySectionContentHelper(final ProjectdocUser user,
      final I18nService i18nService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final PermissionManager permissionManager,
      final GroupManager groupManager,
      final BootstrapManager bootstrapManager,
      final SpaceAdminCenter spaceAdminCenter, final I18NBean i18n,
      final Controller controller, final SpaceManager spaceManager,
      final PageManager pageManager, final AttachmentManager attachmentManager,
      ProjectdocMacroContext macroContext,
      final ProjectdocDocumentService projectdocService,
      final FeaturesService featuresService, CreatorService creatorService)
  {
    // The managers and the i18n bean go to the superclass, which is where the later methods read
    // spaceManager, pageManager, permissionManager, bootstrapManager, xhtmlContentNoMetrics and
    // i18n from.
    super(spaceManager, pageManager, xhtmlContentNoMetrics, permissionManager,
        bootstrapManager, i18n, projectdocService);

    this.user = user;
    this.i18nService = i18nService;
    this.groupManager = groupManager;
    this.spaceAdminCenter = spaceAdminCenter;
    this.controller = controller;
    this.attachmentManager = attachmentManager;
    this.macroContext = macroContext;
    this.projectdocService = projectdocService;
    this.featuresService = featuresService;
    this.creatorService = creatorService;
    // Built once per helper and reused by every transclusion content handler this helper creates.
    this.replacerCreator =
        projectdocService.createTemplatePlaceholderReplacerCreator(
            spaceAdminCenter);
  }

  // ********************************* Methods **********************************

  /**
   * {@inheritDoc}
   */
  @Override
  public String createContent(final ConversionContext context,
      final Query query, final List<PropertiesDocument> documents)
  {
    // Returning null here means no facade, renderer or buffer is built for an empty result.
    if (documents.isEmpty())
    {
      return null;
    }

    final ProjectdocDocumentFacade rootDocument =
        ProjectdocDocumentFacade.createDocumentFacade(spaceAdminCenter,
            projectdocService, context, i18n);
    // The heading configuration decides using a facade built from the conversion context; it may
    // answer null, which is treated as off.
    final Boolean flag =
        controller.headings.calcEnableHeadingNumbers(context, rootDocument);
    final boolean enableHeadingNumbers = flag != null && flag;

    return renderAsTable(context, query, documents, enableHeadingNumbers);
  }

  /**
   * Renders the sections as a table.
   * 
   * @param parentConversionContext the confluence specific context.
   * @param query the query describing the selected properties.
   * @param documents the document to render the contents from.
   * @param enableHeadingNumbers determines whether to render the short name of
   *          the section before the heading.
   * @return the HTML representation of the section in the requested order.
   */
  private String renderAsTable(final ConversionContext parentConversionContext,
      final Query query, final List<PropertiesDocument> documents,
      final boolean enableHeadingNumbers)
  {
    // One buffer collects the whole table, with an 8 KiB starting capacity; it is read back only
    // after the last document.
    final StringBuilder buffer = new StringBuilder(8 * 1024);

    // This creator renders the fragments for transcluded content inside the box built next.
    final FragmentRenderer renderer =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager,
            xhtmlContentNoMetrics, projectdocService);

    // The fragment caching context is scoped to the macro's console, the same console the box
    // receives.
    final TransclusionBox tranclusionBox = new TransclusionBox(
        macroContext.getConsole(),
        new FragmentCachingContext(macroContext.getConsole()), renderer, user,
        permissionManager, bootstrapManager, i18n);

    // One permission checker is shared by the transclusion handler and the table renderer, so both
    // judge access the same way.
    final PermissionCheckHelper permissionChecker =
        new PermissionCheckHelper(macroContext, permissionManager,
            groupManager, spaceAdminCenter);
    final TransclusionContentHandler transclusionContentHandler =
        createTransclusionContentHandler(parentConversionContext,
            permissionChecker, enableHeadingNumbers);

    final MacroParameterConfig parameterConfig =
        new MacroParameterConfig(macroContext, false);
    // The extract flag is derived from the macro's parameter configuration by the table renderer's
    // static helper and then passed into its constructor.
    final boolean extract =
        DocumentVerticalTableRenderer.calcExtractShortDescriptionFlag(
            parameterConfig);

    final DocumentVerticalTableRenderer tableRenderer =
        new DocumentVerticalTableRenderer(bootstrapManager, spaceAdminCenter,
            spaceManager, pageManager, permissionChecker, i18n, controller,
            projectdocService, featuresService, creatorService, query,
            enableHeadingNumbers, buffer, tranclusionBox,
            transclusionContentHandler, extract, macroContext);

    // Documents are rendered in list order, so the order the caller supplies is kept in the
    // output.
    for (final PropertiesDocument doc : documents)
    {
      // The call's result is not used; output reaches the returned string only through the buffer
      // given to the renderer.
      tableRenderer.renderDocument(parentConversionContext, doc);
    }

    return buffer.toString();
  }

  private TransclusionContentHandler createTransclusionContentHandler(
      final ConversionContext conversionContext,
      final PermissionCheckHelper permissionChecker,
      final boolean enableHeadingNumbers)
  {
    // Obtains the space console for this conversion context, so the handler works with the space
    // of the page being rendered.
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);

    // Heading numbering and the permission checker are passed through unchanged, so transcluded
    // sections follow the same settings as the table itself.
    return new TransclusionContentHandler(bootstrapManager, spaceAdminCenter,
        spaceManager, pageManager, attachmentManager, user, projectdocService,
        creatorService, console, enableHeadingNumbers,
        xhtmlContentNoMetrics, permissionChecker, i18n, replacerCreator);
  }

  /** The name of the parameter to determine whether an empty line is rendered. */
  public static final String PARAM_HIDE_EMTPY_ROW = "hide-empty-row";

  /**
   * The name of the parameter to determine whether the heading is rendered
   * as a link to the page.
   */
  public static final String RENDER_HEADING_AS_LINK = "render-heading-as-link";

}
