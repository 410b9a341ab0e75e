/*
 * Collects the pages that extend the space properties of one properties document and wraps each in
 * a DocumentBasedSpacePropertiesSource. collectSources first builds page references from the
 * explicit extension property, then from the extension pattern property, with placeholders
 * replaced when needed. It resolves each reference to a page and loads its projectdoc document,
 * taking the stored one or parsing it at request time. It then recursively collects child pages
 * whose doctype is listed in the extension-doctypes property. collectDoctypeExtensionSources runs
 * only the child-doctype step, for the helper's own document.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import static de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceConfigConstants.SPACE_PROPERTIES_EXTENSION;
import static de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceConfigConstants.SPACE_PROPERTIES_EXTENSION_DOCTYPES;
import static de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceConfigConstants.SPACE_PROPERTIES_EXTENSION_PATTERN;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.ApplicationProperties;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.RequestTimeDocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.ApplicationUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReference;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nUserBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SpacePropertiesSourcesHelper
{
  private static final Logger LOG = LoggerFactory
      .getLogger(SpacePropertiesSourcesHelper.class);

  private final ApplicationProperties applicationProperties;

  private final BootstrapManager bootstrapManager;

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final ProjectdocDocumentService projectdocService;

  private final RequestTimeDocumentFetcher requestTimeFetcher;

  /**
   * The document whose extension properties drive every lookup; all reference building reads its
   * properties and page.
   */
  private final PropertiesDocument propertiesDocument;

  private final DocumentFetcher fetcher;

  /**
   * Built once in the constructor from the injected managers and used only when the extension
   * pattern needs placeholder replacement.
   */
  private final StatefulDocumentPropertyFetcher propertyFetcher;

  /**
   * The property fetcher's I18N bean is bound to the document service's user, not to the user
   * later passed to collectSources.
   */
  SpacePropertiesSourcesHelper(
      final ApplicationProperties applicationProperties,
      final BootstrapManager bootstrapManager,
      final SpaceAdminCenter spaceAdminCenter, final SpaceManager spaceManager,
      final PageManager pageManager, final XhtmlContentHandler xhtmlContent,
      final ProjectdocDocumentService projectdocService,
      final RequestTimeDocumentFetcher requestTimeFetcher,
      final PropertiesDocument propertiesDocument,
      final DocumentFetcher fetcher)
  {
    this.applicationProperties = applicationProperties;
    this.bootstrapManager = bootstrapManager;
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.projectdocService = projectdocService;
    this.requestTimeFetcher = requestTimeFetcher;
    this.propertiesDocument = propertiesDocument;
    this.fetcher = fetcher;

    final I18NBean i18n = new I18nUserBean(projectdocService.getUser());

    this.propertyFetcher = new StatefulDocumentPropertyFetcher(spaceAdminCenter,
        spaceManager, pageManager, xhtmlContent, i18n);
  }

  /**
   * Turns each reference into at most one source, in reference order. Unresolved pages are logged
   * and skipped, and pages yielding no projectdoc document are dropped without logging, so the
   * result may be shorter than the reference list or empty.
   */
  public List<SpacePropertiesSource> collectSources(final ProjectdocUser user)
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Start to collect sources for space {}",
          propertiesDocument.getSpaceKey());
    }

    final List<SpacePropertiesSource> spacePropertiesSources = new ArrayList<SpacePropertiesSource>();

    final List<PageReference> references = createReferences();
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Calculated properties sources for space {}: {}",
          propertiesDocument.getSpaceKey(), references);
    }

    for (final PageReference reference : references)
    {
      final Page referencedPage = reference.getPage(spaceManager, pageManager);
      if (referencedPage != null)
      {
        final ConfluenceDocument confluenceDocument = new PageConfluenceDocument(
            referencedPage);
        // Each referenced page gets its own space console context, used both to load its document
        // and for the nested extension sources.
        final ConversionContext conversionContext = confluenceDocument
            .createSpaceConsoleContext();
        final PropertiesLoadContext loadContext = PropertiesLoadContext
            .createWithContext(conversionContext);

        final ProjectdocDocument projectdocDocument = fetchOrParseProjectdocDocument(
            confluenceDocument, loadContext);
        if (projectdocDocument != null)
        {
          final PropertiesDocument document = new PropertiesDocument(
              confluenceDocument, projectdocDocument);
          final I18NBean i18n = user.createI18n();

          // Doctype extensions are gathered below the referenced page, not below the helper's own
          // document, so each source carries its own nested sources.
          final List<SpacePropertiesSource> spacePropertiesExtensionSources = collectSpacePropertiesExtensionSources(
              user, i18n, document, conversionContext);

          final DocumentBasedSpacePropertiesSource source = new DocumentBasedSpacePropertiesSource(
              document, spacePropertiesExtensionSources, conversionContext,
              fetcher);
          spacePropertiesSources.add(source);
        }
      }
      else if (LOG.isWarnEnabled())
      {
        LOG.warn("Cannot find page on space {} for reference {}.",
            propertiesDocument.getSpaceKey(), reference);
      }
    }

    return spacePropertiesSources;
  }

  /**
   * Explicit references come first, followed by at most one reference from the pattern property;
   * for example, two explicit references plus a set pattern give a list of three, with the pattern
   * reference last.
   */
  private List<PageReference> createReferences()
  {
    final DocumentProperty property = propertiesDocument
        .getProperty(SPACE_PROPERTIES_EXTENSION);
    final List<PageReference> references = new ArrayList<PageReference>();

    // A missing or blank property, or a document without a page, contributes no explicit
    // references.
    if (!DocumentProperty.isBlankOriginal(property))
    {
      final Page page = propertiesDocument.getPage();
      if (page != null)
      {
        references.addAll(PageReferenceTitle.fromStringResults(page,
            property.getNormalizedOriginalValue()));
      }
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("No property {} found on space homepage of space {}.",
            SPACE_PROPERTIES_EXTENSION, propertiesDocument.getSpaceKey());
      }
    }

    // Runs whether or not the explicit property was set, so the pattern alone can supply the only
    // reference.
    addReference(references);

    return references;
  }

  private void addReference(final List<PageReference> references)
  {
    final DocumentProperty property = propertiesDocument
        .getProperty(SPACE_PROPERTIES_EXTENSION_PATTERN);
    if (!DocumentProperty.isBlankOriginal(property))
    {
      final String template = property.getNormalizedOriginalValue();

      final Page page = propertiesDocument.getPage();

      final String content;

      // A template without '$' is used literally, as is any template when the document has no page
      // to resolve placeholders against.
      if (template.indexOf('$') == -1 || page == null)
      {
        content = template;
      }
      else
      {
        // Two contexts are needed: one carrying the application version for the properties
        // adapter, and the space console context for the replacer.
        final ConversionContext baseContext = ApplicationUtils
            .createWithAppVersion(this.applicationProperties, page);
        final ConversionContext conversionContext = propertiesDocument
            .createSpaceConsoleContext();
        final SelectedPropertyPath.PathContext pathContext = new SelectedPropertyPath.PathContext(
            projectdocService, requestTimeFetcher, propertyFetcher, fetcher,
            spaceAdminCenter, spaceManager, pageManager);
        final ProjectdocUser user = fetcher.getUser();
        final I18NBean i18n = user.createI18n();

        // Uses the adapter from the document package over propertiesDocument, not the console
        // adapter in this package.
        final TemplatePlaceholderReplacer replacer = new TemplatePlaceholderReplacer(
            this.bootstrapManager, i18n,
            conversionContext, fetcher,
            new de.cytetix.projectdoc.atlassian.confluence.document.TemplatePropertiesAdapter(
                pathContext, baseContext, propertiesDocument));
        // Only the clause text of the returned constraint is kept, and it is read as the page
        // reference string.
        final WhereConstraint where = replacer.execute(template);
        content = where.getWhereClause();
      }

      final PageReferenceTitle reference = PageReferenceTitle
          .fromString(propertiesDocument.getPage(), content);
      references.add(reference);
    }
    else
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("No property {} found on space homepage of space {}.",
            SPACE_PROPERTIES_EXTENSION_PATTERN,
            propertiesDocument.getSpaceKey());
      }
    }
  }

  /**
   * Uses the caller's context and the helper's own document, and skips the page references handled
   * by collectSources.
   */
  public List<SpacePropertiesSource> collectDoctypeExtensionSources(
      final ProjectdocUser user, final ConversionContext conversionContext)
  {
    return collectSpacePropertiesExtensionSources(user, user.createI18n(),
        propertiesDocument, conversionContext);

  }

  /**
   * Returns an empty list when the doctypes property is blank. Otherwise the comma-separated
   * doctypes go into a set, so duplicate entries count once, before the document's children are
   * scanned.
   */
  private List<SpacePropertiesSource> collectSpacePropertiesExtensionSources(
      final ProjectdocUser user, final I18NBean i18n,
      final PropertiesDocument document,
      final ConversionContext conversionContext)
  {
    final List<SpacePropertiesSource> list = new ArrayList<SpacePropertiesSource>();

    final DocumentProperty property = document
        .getProperty(SPACE_PROPERTIES_EXTENSION_DOCTYPES);
    if (DocumentProperty.isBlankOriginal(property))
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("No property {} found on space homepage of space {}.",
            SPACE_PROPERTIES_EXTENSION_DOCTYPES,
            propertiesDocument.getSpaceKey());
      }
      return list;
    }

    final String valueAsString = property.getNormalizedOriginalValue();
    final String[] doctypes = Utils.splitByComma(valueAsString);
    collectAndAdd(user, conversionContext, i18n, document, list,
        new HashSet<String>(Arrays.asList(doctypes)));
    return list;
  }

  /**
   * Visits direct children only. Each matching child recurses through
   * collectSpacePropertiesExtensionSources, which reads that child's own doctypes property, so
   * each level decides how deep the nesting goes.
   */
  private void collectAndAdd(final ProjectdocUser user,
      final ConversionContext conversionContext, final I18NBean i18n,
      final PropertiesDocument document, final List<SpacePropertiesSource> list,
      final Set<String> acceptedDoctypes)
  {
    final ConfluenceDocument confluenceDocument = document
        .getConfluenceDocument();
    // Each child gets a context built from the parent's context for that child page, so its
    // properties load against its own page.
    final CopyConversionContextHelper copyConversionContextHelper = CopyConversionContextHelper
        .createFromContext(conversionContext);

    for (final Page child : confluenceDocument.getChildren())
    {
      final ConversionContext childConversionContext = copyConversionContextHelper
          .create(child);
      final PropertiesLoadContext loadContext = PropertiesLoadContext
          .createWithContext(childConversionContext);

      final PageConfluenceDocument childDocument = new PageConfluenceDocument(
          child);

      final ProjectdocDocument childProjectdocDocument = fetchOrParseProjectdocDocument(
          childDocument, loadContext);
      if (childProjectdocDocument != null)
      {
        // Children with an unlisted doctype, or without a projectdoc document, are skipped, and
        // their subtrees are never visited.
        final String doctype = childProjectdocDocument.getDoctype();
        if (acceptedDoctypes.contains(doctype))
        {
          final PropertiesDocument childPropertiesDocument = new PropertiesDocument(
              childDocument, childProjectdocDocument);

          final List<SpacePropertiesSource> sources = collectSpacePropertiesExtensionSources(
              user, i18n, childPropertiesDocument, childConversionContext);
          final DocumentBasedSpacePropertiesSource source = new DocumentBasedSpacePropertiesSource(
              childPropertiesDocument, sources, childConversionContext,
              fetcher);
          list.add(source);
        }
      }
    }
  }

  /**
   * Prefers the document held by the document service and falls back to request-time parsing when
   * the service returns null or throws a runtime exception; the result may still be null.
   */
  @Nullable
  private ProjectdocDocument fetchOrParseProjectdocDocument(
      final ConfluenceDocument confluenceDocument,
      final PropertiesLoadContext loadContext)
  {
    final ProjectdocDocument document;
    try
    {
      document = projectdocService.getDocumentFor(spaceAdminCenter,
          confluenceDocument, loadContext);
      if (document == null)
      {
        return requestTimeFetcher.parseAtRequestTime(confluenceDocument,
            loadContext);
      }
    }
    catch (final RuntimeException e)
    {
      return requestTimeFetcher.parseAtRequestTime(confluenceDocument,
          loadContext);
    }
    return document;
  }
}
