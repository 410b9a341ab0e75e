package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.user.GroupManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.Headings;
import de.cytetix.projectdoc.atlassian.confluence.document.CreatorService;
import de.cytetix.projectdoc.atlassian.confluence.document.DefaultPageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.document.ProjectdocDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.SubstitutionRendererFake;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionMacroHelper;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.IndexAccessBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.IndexRenderer;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TransclusionSuppressionArbiter;
import de.cytetix.projectdoc.atlassian.confluence.util.CrudeStopWatchLogger;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;
import de.cytetix.projectdoc.atlassian.confluence.webapi.rest.admin.FeaturesService;

import java.util.List;
import java.util.Map;

/**
 * Helper class for collecting query results and transforming them to XHTML.
 */
public final class DisplayTranscludedContentHelper extends DisplayContentHelper
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  /**
   * Confluence {@code GroupManager} service.
   */
  private final GroupManager groupManager;

  /**
   * Does some pre and post processing.
   */
  private final Controller controller;

  /**
   * Provides access to attachments.
   */
  private final AttachmentManager attachmentManager;

  /**
   * The attributes of the user.
   */
  private final ProjectdocUser user;

  /**
   * Provides i18n and formatting capabilities.
   */
  private final I18nService i18nService;

  /**
   * Provides access in the context of a space to properties.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Provides access to projectdoc premium features.
   */
  private final FeaturesService featuresService;

  /**
   * Service to access projectdoc documents.
   */
  private final ProjectdocDocumentService projectdocService;

  /**
   * The parameters specified by the end user.
   */
  private final Map<String, String> parameters;

  /**
   * Replaces macro bodies in case transclusions lie inside the body of the
   * transcluded document type.
   */
  private final TemplatePlaceholderReplacer replacer;

  /**
   * The body of the macro as passed into the constructor.
   */
  private final String macroBody;

  /**
   * Called during rendering to suppress content for nested transclusions.
   */
  private final TransclusionSuppressionArbiter suppressionArbiter;

  /**
   * Needed to collect the creators and modifiers of the nested transclusions.
   */
  private final CreatorService creatorService;

  // ****************************** Constructors ******************************

  /**
   * Constructs an instance.
   *
   * @param xhtmlContent the XHTML content service.
   * @param permissionManager the {@code PermissionManager}.
   * @param groupManager the {@code GroupManager} service.
   * @param bootstrapManager the {@code BootstrapManager}.
   * @param i18n the {@code I18NBean} for the current context.
   * @param controller does some pre and post processing.
   * @param spaceManager the {@code SpaceManager} of Confluence.
   * @param pageManager the {@code PageManager} of Confluence.
   * @param attachmentManager the {@code AttachmentManager} to access
   *          attachments.
   * @param user the attributes of the user.
   * @param i18nService provides i18n and formatting capabilities.
   * @param creatorService needed to collect the creators and modifiers of the
   *          nested transclusions.
   * @param spaceAdminCenter provides access in the context of a space to
   *          properties.
   * @param featuresService provides access to projectdoc premium features.
   * @param projectdocService the service to perform CRUD operations on the
   *          document store for projectdoc documents.
   * @param parameters the parameters the user specified on the macro.
   * @param replacer replaces macro bodies in case transclusions lie inside the
   *          body of the transcluded document type.
   * @param macroBody the macro body.
   * @param suppressionArbiter called during rendering to suppress content for
   *          nested transclusions.
   */
  public DisplayTranscludedContentHelper(final XhtmlContentHandler xhtmlContent,
      final PermissionManager permissionManager,
      final GroupManager groupManager, final BootstrapManager bootstrapManager,
      final I18NBean i18n, final Controller controller,
      final SpaceManager spaceManager, final PageManager pageManager,
      final AttachmentManager attachmentManager, final ProjectdocUser user,
      final I18nService i18nService, final SpaceAdminCenter spaceAdminCenter,
      final FeaturesService featuresService,
      final ProjectdocDocumentService projectdocService,
      final CreatorService creatorService,
      final Map<String, String> parameters,
      final TemplatePlaceholderReplacer replacer, final String macroBody,
      final TransclusionSuppressionArbiter suppressionArbiter)
  {
    super(spaceManager, pageManager, xhtmlContent, permissionManager,
        bootstrapManager, i18n, projectdocService);
    this.groupManager = groupManager;
    this.attachmentManager = attachmentManager;
    this.user = user;
    this.i18nService = i18nService;
    this.spaceAdminCenter = spaceAdminCenter;
    this.controller = controller;
    this.featuresService = featuresService;
    this.projectdocService = projectdocService;
    this.creatorService = creatorService;
    this.parameters = parameters;
    this.replacer = replacer;
    this.macroBody = macroBody;
    this.suppressionArbiter = suppressionArbiter;
  }

  // ****************************** Inner Classes *****************************

  /**
   * Controls pre and post processing during transformation of the properties
   * documents.
   */
  public final static class Controller implements PageFragmentNormalizer
  {
    // ******************************** Fields ********************************

    // --- members ------------------------------------------------------------

    /**
     * <code>true</code> if the &quot;Edit&quot; buttons as <i>remove buttons</i>
     * to be removed from the documents.
     */
    private final boolean removeButtons;

    /**
     * Controls if documents may be refreshed.
     */
    private final boolean allowRefresh;

    /**
     * Calculates whether heading numbers are enabled.
     */
    private final Headings headings;

    // ****************************** Constructors ****************************

    /**
     * Constructs the controller and interpretes the macro parameters.
     *
     * @param parameters - The parameters sent to the macro.
     * @param headings Pushes the heading info into the
     *          {@code ConversionContext}.
     * @param allowRefresh flag to control if documents may be refreshed.
     */
    public Controller(final Map<String, String> parameters,
        final Headings headings, final boolean allowRefresh)
    {
      // The remove-buttons parameter defaults to true, so edit buttons are stripped unless
      // explicitly disabled.
      removeButtons = MacroUtils.getParameterAsBoolean(parameters,
          "remove-buttons", "true");
      this.allowRefresh = allowRefresh;
      this.headings = headings;
    }

    // ********************************* Methods ********************************

    /**
     * {@inheritDoc}
     */
    @Override
    public String normalize(final String pageFragment)
    {
      // A new normalizer per call applies the remove-buttons setting read at construction.
      final DefaultPageFragmentNormalizer normalizer =
          new DefaultPageFragmentNormalizer(removeButtons);
      return normalizer.normalize(pageFragment);
    }

    // --- get&set --------------------------------------------------------------

    /**
     * Indicates if documents may be refreshed.
     *
     * @return <code>true</code> if documents may be refreshed.
     */
    public boolean isAllowRefresh()
    {
      return allowRefresh;
    }
  }

  // ********************************* Methods ********************************

  /**
   * {@inheritDoc}
   */

  @Override
  public String createContent(final ConversionContext context,
      final Query query, final List<PropertiesDocument> documents)
  {
    // An empty result renders nothing at all; callers get null rather than an empty string, so no
    // box or index markup is produced.
    if (documents.isEmpty())
    {
      return null;
    }

    final ProjectdocDocumentFacade rootDocument =
        ProjectdocDocumentFacade.createDocumentFacade(spaceAdminCenter,
            projectdocService, context, i18n);
    // The heading flag may be null when neither the page nor the space decides; null is treated as
    // disabled.
    final Boolean flag =
        controller.headings.calcEnableHeadingNumbers(context, rootDocument);
    final boolean enableHeadingNumbers = flag != null && flag.booleanValue();

    // When a properties table is requested, the documents are rendered as one table inside a box
    // instead of being transcluded one by one; the paragraph path below is skipped entirely.
    if (suppressionArbiter.isPropertiesTableRequested())
    {
      // Initial capacity of 8 KiB only avoids early regrowth of the buffer; it places no limit on
      // the output size.
      final StringBuilder buffer = new StringBuilder(8 * 1024);

      final ProjectdocMacroContext macroContext =
          suppressionArbiter.getMacroContext();

      final SubstitutionRendererFake substitutionRenderer =
          new SubstitutionRendererFake(bootstrapManager, i18n);
      // The box start and the box end must bracket the table in this order, both written into the
      // same buffer.
      substitutionRenderer.renderBoxStart(macroContext, buffer);

      final Headings headings = new Headings(macroContext);

      // This local controller is a table configuration controller and shadows the field of the
      // same name only within this block.
      final DisplayTableContentHelper.ConfigController controller =
          new DisplayTableContentHelper.ConfigController(parameters,
              macroContext, projectdocService, user, headings, query);
      final DisplayTableContentHelper contentHelper =
          new DisplayTableContentHelper(spaceAdminCenter, spaceManager,
              pageManager, xhtmlContentNoMetrics, permissionManager,
              bootstrapManager, i18n, controller);
      contentHelper.createContent(context, query, documents, buffer);

      substitutionRenderer.renderBoxEnd(buffer);

      return buffer.toString();
    }

    // When only the select part is suppressed, a clone without the selection is used, so the query
    // passed in stays unchanged for other callers.
    final Query suppressionAwareQuery =
        suppressionArbiter.isSelectSuppressionOnly() ? query
            .createNonSelectingClone() : query;

    return renderAsParagraphs(context, suppressionAwareQuery, documents,
        enableHeadingNumbers, suppressionArbiter);
  }

  /**
   * Renders each document with a page as its own transclusion, optionally grouped under index
   * headings taken from the index key property.
   */
  private String renderAsParagraphs(final ConversionContext parentConversionContext,
      final Query query, final List<PropertiesDocument> documents,
      final boolean enableHeadingNumbers,
      final TransclusionSuppressionArbiter suppressionArbiter)
  {
    final StringBuilder buffer = new StringBuilder(8 * 1024);

    // The index key property name is localized, so lookup depends on the language of the i18n
    // bean.
    final String indexKeyPropertyName =
        i18n.getText("projectdoc.doctype.common.indexKey");
    boolean initialized = false;

    final boolean renderIndex =
        MacroUtils.getParameterAsBoolean(parameters, "render-index", false);

    // Tracks the last index heading opened; a new heading is only started when the next index
    // sorts after it, ignoring case, so input is expected in index order.
    String lastIndex = null;

    final ProjectdocMacroContext macroContext =
        suppressionArbiter.getMacroContext();
    final IndexRenderer display = new IndexRenderer(buffer, macroContext);
    for (final PropertiesDocument doc : documents)
    {
      final String documentTitle = doc.getDisplayTitle();

      final CrudeStopWatchLogger stopLogger =
          new CrudeStopWatchLogger("transclusion", documentTitle, "Start with "
              + documentTitle + " ...");

      // A fresh context copy per document keeps settings of one transclusion from leaking into the
      // next.
      final CopyConversionContextHelper contextHelper =
          CopyConversionContextHelper
              .createFromParentContext(parentConversionContext);
      final Page transcludedPage = doc.getConfluenceDocument().getPage();
      // Documents without a Confluence page are skipped silently and add nothing to the output.
      if (transcludedPage != null)
      {
        final ConversionContext conversionContext;
        try
        {
          // Creating the transclusion context detects a page already on the current transclusion
          // path.
          conversionContext = contextHelper.createForTransclusion(transcludedPage);

          // Heading numbering is pushed into the child context so the transcluded page numbers its
          // headings too.
          if (enableHeadingNumbers)
          {
            conversionContext.setProperty(
                Headings.ENABLE_HEADING_NUMBERS.getContextKey(), true);
          }
        }
        catch (final TransclusionPathRecursionException e)
        {
          // On a recursive transclusion the whole result is replaced by an error page; content
          // already rendered for earlier documents is discarded.
          final String message =
              TransclusionPathTracker.renderRecursiveTransclusionErrorPage(
                  bootstrapManager, pageManager, i18n,
                  parentConversionContext, e.getOffendingDocumentId());
          return message;
        }

        if (renderIndex)
        {
          final DocumentProperty indexProperty =
              doc.getProperty(indexKeyPropertyName);
          // Documents with a blank index value do not open or change an index heading and are
          // rendered under the current one.
          if (!DocumentProperty.isBlankOriginal(indexProperty))
          {
            final String index = indexProperty.getNormalizedOriginalValue();
            // The first non-blank index opens the index; if the renderer rejects it, the next
            // document tries again.
            if (lastIndex == null)
            {
              if (display.initIndex(index))
              {
                initialized = true;
                lastIndex = index;
              }
            }
            else if (lastIndex.compareToIgnoreCase(index) < 0)
            {
              if (display.reinitIndex(index))
              {
                lastIndex = index;
              }
            }
          }
        }
        else if (!initialized)
        {
          initialized = true;
        }

        renderDoc(query, enableHeadingNumbers, suppressionArbiter, buffer,
            documentTitle, stopLogger, doc, transcludedPage, conversionContext);
      }
    }

    if (renderIndex)
    {
      // Closes any heading still open so the index markup is complete before the panel is built
      // from it.
      display.closeFinally();

      final boolean renderIndexAccessPanel =
          MacroUtils
              .getParameterAsBoolean(
                  parameters,
                  "render-index-access-panel",
                  false);
      if (!renderIndexAccessPanel)
      {
        return buffer.toString();
      }

      // The access panel is derived from the finished fragment and placed before it, so it must be
      // built after all documents are rendered.
      final IndexAccessBuilder builder = new IndexAccessBuilder();
      final String htmlFragment = buffer.toString();
      final String htmlPanel = builder.createAccessPanel(htmlFragment);
      return htmlPanel + htmlFragment;
    }

    return buffer.toString();
  }

  private void renderDoc(final Query query, final boolean enableHeadingNumbers,
      final TransclusionSuppressionArbiter suppressionArbiter,
      final StringBuilder buffer, final String documentTitle,
      final CrudeStopWatchLogger stopLogger,
      final PropertiesDocument transcludingDocument,
      final Page transcludedPage, final ConversionContext conversionContext)
  {
    // A new helper per document carries the shared services plus the heading and refresh settings
    // of this rendering.
    final TransclusionMacroHelper helper =
        new TransclusionMacroHelper(suppressionArbiter, bootstrapManager,
            xhtmlContentNoMetrics, permissionManager, groupManager,
            spaceManager, pageManager, attachmentManager, user, i18nService,
            spaceAdminCenter, i18n, projectdocService, featuresService,
            creatorService, enableHeadingNumbers, controller.isAllowRefresh());
    final Content content =
        helper.createContent(parameters, query, conversionContext, stopLogger,
            documentTitle, transcludingDocument, transcludedPage, replacer,
            macroBody);
    // The content is appended through its string form.
    buffer.append(content);
  }
}
