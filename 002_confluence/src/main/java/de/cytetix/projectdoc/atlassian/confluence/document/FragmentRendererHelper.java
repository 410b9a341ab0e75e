package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.google.common.base.Preconditions;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.PropertyValueMacroAnalyser;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPagesFetcher;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TransclusionMarkers;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacerCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinition;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.SingleTransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TranscludedMacroDefinitionsAccessor;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.TransclusionContextCopyHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.CrudeStopWatchLogger;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;

/**
 * Renders page fragments, falling back to the property of a delegate document
 * if the rendered value is blank.
 */
public class FragmentRendererHelper implements FragmentRenderer
{
  // ********************************* Fields *********************************

  /**
   * Provides localized messages.
   */
  private final I18NBean i18n;

  /**
   * Used to retrieve spaces by name or key.
   */
  private final SpaceManager spaceManager;

  /**
   * Used to retrieve pages by identifier.
   */
  private final PageManager pageManager;

  /**
   * Used both for analysing property values and for collecting transcluded macro definitions;
   * never null because the constructor checks it.
   */
  private final XhtmlContentHandler xhtmlContent;

  /**
   * The projectdoc document the {@link #xhtmlContent} is executed within.
   */
  @Nullable
  private final ProjectdocDocument projectdocDocument;

  /**
   * Null when the instance was created without delegate document support; then placeholder
   * replacement, the user and document lookup by context are unavailable.
   */
  @Nullable
  private final PropertiesDocumentService documentCreator;

  /**
   * Built once at construction and shared with instances cloned for delegate documents.
   */
  private final TranscludedPagesFetcher fetcher;

  /**
   * The user provided by the document creator. If there is no document
   * creator, <code>null</code> is used.
   */
  @Nullable
  private final ProjectdocUser user;

  /**
   * Only set if the document creator provides a projectdoc document service.
   */
  @Nullable
  private final TemplatePlaceholderReplacerCreator replacerCreator;

  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * Debug messages are only written if a watch is present and debug logging is enabled.
   */
  @Nullable
  private final CrudeStopWatchLogger watch;

  // ****************************** Initialization ****************************

  /**
   * Default constructor.
   * 
   * @param htmlContent the handler to render XHTML content with.
   * @param projectdocDocument the document the rendering is done in.
   * @param documentCreator to get access to the additional document data
   *          required to render the property values in their full potential.
   */
  private FragmentRendererHelper(final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final PageManager pageManager,
      final XhtmlContentHandler htmlContent,
      final ProjectdocDocument projectdocDocument,
      final PropertiesDocumentCreator documentCreator, final I18NBean i18n)
  {
    this(spaceAdminCenter, spaceManager, pageManager, htmlContent,
        projectdocDocument, documentCreator, i18n, null);
  }

  /**
   * Default constructor.
   * 
   * @param htmlContent the handler to render XHTML content with.
   * @param projectdocDocument the document the rendering is done in.
   * @param documentCreator to get access to the additional document data
   *          required to render the property values in their full potential.
   * @param watch stop watch to log debug messages to, may be
   *          <code>null</code>.
   */
  private FragmentRendererHelper(final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final PageManager pageManager,
      final XhtmlContentHandler htmlContent,
      final ProjectdocDocument projectdocDocument,
      final PropertiesDocumentCreator documentCreator, final I18NBean i18n,
      @Nullable final CrudeStopWatchLogger watch)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    // Fails fast on a missing content handler; the other services are stored as given.
    this.xhtmlContent = Preconditions.checkNotNull(htmlContent);
    this.projectdocDocument = projectdocDocument;

    this.documentCreator = documentCreator;
    final ProjectdocDocumentService projectdocService =
        documentCreator != null ? documentCreator.getProjectdocDocumentService()
            : null;

    // Depends on projectdocService, which in turn depends on documentCreator, so both stay null
    // without a document creator.
    this.replacerCreator =
        projectdocService != null
            ? projectdocService
                .createTemplatePlaceholderReplacerCreator(spaceAdminCenter)
            : null;

    this.fetcher =
        new TranscludedPagesFetcher(spaceAdminCenter, spaceManager,
            pageManager, projectdocService, documentCreator, i18n);
    this.user = documentCreator != null ? documentCreator.getUser() : null;
    this.i18n = i18n;

    this.watch = watch;
  }

  /**
   * Default constructor.
   * 
   * @param toClone the renderer to clone.
   * @param projectdocDocument the document the rendering is done in.
   */
  private FragmentRendererHelper(final FragmentRendererHelper toClone,
      final ProjectdocDocument projectdocDocument)
  {
    this.spaceManager = toClone.spaceManager;
    this.pageManager = toClone.pageManager;
    this.xhtmlContent = toClone.xhtmlContent;
    this.projectdocDocument = projectdocDocument;
    this.documentCreator = toClone.documentCreator;
    this.fetcher = toClone.fetcher;
    this.user = toClone.user;
    this.replacerCreator = toClone.replacerCreator;

    this.spaceAdminCenter = toClone.spaceAdminCenter;
    this.i18n = toClone.i18n;

    this.watch = toClone.watch;
  }

  /**
   * Returns a new instance for the given document.
   * 
   * @param htmlContentNoMetrics the handler to render XHTML content with.
   * @param projectdocDocument the document the rendering is done in.
   * 
   * @return the new instance.
   */
  public static FragmentRendererHelper create(
      final SpaceAdminCenter spaceAdminCenter, final SpaceManager spaceManager,
      final PageManager pageManager,
      final XhtmlContentHandler htmlContentNoMetrics,
      final ProjectdocDocument projectdocDocument, final I18NBean i18n)
  {
    return new FragmentRendererHelper(spaceAdminCenter, spaceManager,
        pageManager, htmlContentNoMetrics, projectdocDocument, null, i18n);
  }

  /**
   * Returns a new instance using the full set of services and features.
   * 
   * @param htmlContentNoMetrics the handler to render XHTML content with.
   * @param documentCreator to get access to the additional document data
   *          required to render the property values in their full potential.
   * 
   * @return the new instance.
   */
  public static FragmentRendererHelper create(
      final SpaceAdminCenter spaceAdminCenter, final SpaceManager spaceManager,
      final PageManager pageManager,
      final XhtmlContentHandler htmlContentNoMetrics,
      final PropertiesDocumentCreator documentCreator, final I18NBean i18n)
  {
    return new FragmentRendererHelper(spaceAdminCenter, spaceManager,
        pageManager, htmlContentNoMetrics, null, documentCreator, i18n);
  }

  /**
   * Returns a new instance without supporting document related services.
   * 
   * @param htmlContentNoMetrics the handler to render XHTML content with.
   * 
   * @return the new instance.
   */
  public static FragmentRenderer createWithoutDelegateDocumentSupport(
      final SpaceAdminCenter spaceAdminCenter, final SpaceManager spaceManager,
      final PageManager pageManager,
      final XhtmlContentHandler htmlContentNoMetrics, final I18NBean i18n)
  {
    return new FragmentRendererHelper(spaceAdminCenter, spaceManager,
        pageManager, htmlContentNoMetrics, null, null, i18n);
  }

  /**
   * Returns a new instance without supporting document related services.
   * 
   * @param htmlContentNoMetrics the handler to render XHTML content with.
   * @param watch stop watch to log debug messages to.
   * 
   * @return the new instance.
   */
  public static FragmentRenderer createWithoutDelegateDocumentSupport(
      final SpaceAdminCenter spaceAdminCenter, final SpaceManager spaceManager,
      final PageManager pageManager,
      final XhtmlContentHandler htmlContentNoMetrics, final I18NBean i18n,
      final CrudeStopWatchLogger watch)
  {
    return new FragmentRendererHelper(spaceAdminCenter, spaceManager,
        pageManager, htmlContentNoMetrics, null, null, i18n, watch);
  }

  // ****************************** Inherited Methods *************************

  /**
   * {@inheritDoc}
   */
  @Override
  public RenderResult render(final ConversionContext conversionContext,
      final String confluencePageFragment,
      @Nullable final DocumentProperty property)
      throws XMLStreamException, XhtmlException
  {
    // Returns an empty result early when the fragment is blank and no delegate can be used. A
    // delegate is only consulted if a property is given and the property has the "delegate"
    // control; a blank fragment still gets rendered in that case so the delegate can fill in.
    if (EmptyPageBodyHelper.isBlankValue(confluencePageFragment)
        && (property == null || !property.hasControl("delegate")))
    {
      return RenderResult.createResult("", "");
    }

    final CopyConversionContextHelper copyHelper =
        CopyConversionContextHelper.createFromContext(conversionContext);

    // The fragment is analysed in a copy made for transclusion so that the caller's conversion
    // context is not the one passed into the analyser.
    final ConversionContext newContext =
        copyHelper.createForTransclusionSafely();

    final PropertyValueMacroAnalyser analyzer =
        new PropertyValueMacroAnalyser(spaceManager, pageManager, xhtmlContent,
            i18n);
    // Without a property the analyser gets the name "unknown"; a null property also rules out the
    // delegate fallback below.
    final RenderResult result =
        analyzer.analyze(property != null ? property.getName() : "unknown",
            confluencePageFragment, newContext);

    final String renderedValue = result.getRenderedValue();
    // Falls back to the delegate document only if the rendered value is blank and the property
    // asks for delegation. Any missing link (no delegate, no such property there, no page for its
    // id) returns the original blank result instead.
    if (property != null && EmptyPageBodyHelper.isBlankValue(renderedValue)
        && property.hasControl("delegate"))
    {
      // Uses the original context, not the transclusion copy, because calcDelegate may resolve the
      // current document from it.
      final ProjectdocDocument delegateDocument = calcDelegate(conversionContext);
      if (delegateDocument != null)
      {
        final DocumentProperty delegateProperty =
            delegateDocument.getProperty(property.getName());
        if (delegateProperty != null)
        {
          final Page delegatePage =
              pageManager.getPage(delegateDocument.getConfluenceDocumentId());
          if (delegatePage != null)
          {
            // The delegate's property is rendered in a context built for the delegate page, so
            // page-relative references resolve against that page.
            final ConversionContext delegateConversionContext =
                copyHelper.create(delegatePage);

            final RenderResult delegateResult =
                delegateProperty.render(delegateConversionContext,
                    new FragmentRendererHelper(this, delegateDocument));
            delegateResult.setDelegated(true);

            return delegateResult;
          }
        }
      }
    }

    return result;
  }

  /**
   * Resolves the delegate of the current document. A document bound at construction wins;
   * otherwise the document is fetched through the document creator for the given context. Returns
   * null if neither yields a document.
   */
  private ProjectdocDocument calcDelegate(
      final ConversionContext conversionContext)
  {
    if (projectdocDocument != null)
    {
      return projectdocDocument.getDelegate();
    }
    if (documentCreator != null)
    {
      final PropertiesDocument document =
          documentCreator.fetchDocument(conversionContext);
      if (document != null)
      {
        return document.getProjectdocDocument().getDelegate();
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TranscludedMacroDefinitions getMacroDefinitions(
      final ConversionContext conversionContext,
      final TransclusionContext context, final String confluencePageFragment)
  {
    final TranscludedMacroDefinitionsAccessor renderer =
        new TranscludedMacroDefinitionsAccessor(i18n, user, this.xhtmlContent,
            this.fetcher, new ConfluenceDocumentCreator(pageManager),
            replacerCreator);
    // The context is passed through ensureStacked before the accessor collects the macro
    // definitions.
    return renderer.getMacroDefinitions(conversionContext,
        TransclusionContextCopyHelper.ensureStacked(context),
        confluencePageFragment);
  }

  /**
   * Renders the first transclusion macro found in the page body for the given property name.
   * Returns null if the page has no matching macro.
   */
  @Override
  public DocumentPropertyValue renderTransclusion(
      final ConversionContext conversionContext, final String propertyName,
      final Page page, final PageFragmentNormalizer normalizer)
      throws XMLStreamException, XhtmlException
  {
    final CopyConversionContextHelper helper =
        CopyConversionContextHelper.createFromContext(conversionContext);
    // The copy is bound to the page so that transclusion lookups resolve against the page being
    // read, not the caller's page.
    final ConversionContext contextCopy = helper.createForTransclusionSafely(page);
    final TransclusionContext context =
        new SingleTransclusionContext(contextCopy,
            TransclusionMarkers.fromString(propertyName),
            TransclusionMarkers.EMPTY, null, null);

    final String pageBody = page.getBodyAsString();
    if (watch != null && watch.isDebugEnabled())
    {
      watch.logDebug(PageUtils.toReferenceString(page)
          + ": Starting to fetch macros from page body ...");
    }
    final TranscludedMacroDefinitions macroDefinitions =
        getMacroDefinitions(contextCopy, context, pageBody);
    if (watch != null && watch.isDebugEnabled())
    {
      watch.logDebug(PageUtils.toReferenceString(page) + ": Fetched "
          + macroDefinitions.size() + " macros ...");
    }
    if (macroDefinitions.isEmpty())
    {
      return null;
    }

    final TranscludedMacroDefinition macroDefinition =
        macroDefinitions.getFirst();
    final String originalValue =
        normalizer.normalize(macroDefinition.getBodyText());

    if (watch != null && watch.isDebugEnabled())
    {
      watch.logDebug(PageUtils.toReferenceString(page)
          + ": Starting rendering of transclusion ...");
    }

    final ConversionContext macroConversionContext = macroDefinition.getConversionContext();
    
    // Rendered without a property, so no delegate fallback applies to transcluded values.
    final RenderResult result = render(macroConversionContext, originalValue, null);

    if (watch != null && watch.isDebugEnabled())
    {
      watch.logDebug(PageUtils.toReferenceString(page)
          + ": Finished with rendering of transclusion.");
    }

    final String renderedValue = result.getRenderedValue();

    return DocumentPropertyValue.createValidTransclusion(originalValue,
        renderedValue, null, result.getRenderedReferencesAsString(),
        result.getRenderedNames(), DocumentPropertyValueType.PROPERTY_REFERENCE);
  }
}
