/*
 * Feeds Confluence's search index with the properties of projectdoc pages. For a page that passes
 * the projectdoc check and the license check, it reads the document uncached, turns each indexable
 * property into field descriptors and a text run, and keeps both in one LuceneResult. extractText
 * and extractFields share that result through storedLuceneResult. Whichever call comes first for a
 * page computes both parts, stores them and returns its own part. The other call for the same page
 * id takes its part from the stored result and clears the field, while a stored result for another
 * page id is dropped and recomputed.
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyValue;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.lucene.macros.MacroHandler;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.cache.RequestCacheProvider;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.pageprops.ContentPropertiesUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.license.LicenseManager;

import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentPropertiesExtractor implements Extractor2 {
  private static final Logger LOG = LoggerFactory
      .getLogger(DocumentPropertiesExtractor.class);

  /**
   * Named after this class plus ".PageId", so the per-page trace in extractFields can be switched
   * on apart from the main logger.
   */
  private static final Logger SPECIAL_LOG = LoggerFactory
      .getLogger(DocumentPropertiesExtractor.class.getCanonicalName()
          + ".PageId");

  private final PluginLicenseManager licenseManager;
  private final ProjectdocDocumentService storeService;
  private final XhtmlContentHandler xhtmlContentNoMetrics;

  /**
   * Holds one computed result so the companion extract call for the same page id can reuse it. It
   * is set to null whenever it is consumed, does not match, or no result was produced.
   */
  private LuceneResult storedLuceneResult;

  private final SpaceAdminCenter spaceAdminCenter;
  private final ProjectdocMarkerSupport contentMarkerSupport;
  private final RequestCacheProvider requestCacheProvider;

  /**
   * All collaborators are kept exactly as given. xhtmlContentNoMetrics serves both the read-only
   * page helper and each MacroHandler created below.
   */
  public DocumentPropertiesExtractor(
      final PluginLicenseManager licenseManager,
      final ProjectdocDocumentService storeService,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final RequestCacheProvider requestCacheProvider) {
    this.licenseManager = licenseManager;
    this.storeService = storeService;
    this.xhtmlContentNoMetrics = xhtmlContentNoMetrics;
    this.spaceAdminCenter = spaceAdminCenter;
    this.contentMarkerSupport = contentMarkerSupport;
    this.requestCacheProvider = requestCacheProvider;
  }

  /**
   * Transforms the given <code>Object</code> into its pure text
   * representation.
   *
   * @param searchable the object to transform.
   * @return the pure text representation.
   */
  public StringBuilder extractText(final Object searchable) {
    // Only pages get extra index text; any other searchable yields null.
    if (!(searchable instanceof Page)) {
      return null;
    }

    final Page page = (Page) searchable;
    final long pageId = page.getId();

    final ProjectdocPageHelper projectdocPageHelper =
        ProjectdocPageHelper.readOnlyMode(xhtmlContentNoMetrics,
            contentMarkerSupport);
    // A null result means the page is not handled. From here on the returned page, not the
    // argument, is the one indexed.
    final Page projectdocPage = projectdocPageHelper.fetchProjectdocPage(page);
    if (projectdocPage == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Page '{}' is not a 'projectdoc' page. Skipping Lucene indexing.",
            pageId);
      }
      return null;
    }

    // Unlike extractFields, a license error returns null here without logging.
    final boolean isInLicenseError = LicenseManager.isInError(licenseManager);
    if (isInLicenseError) {
      return null;
    }

    // Reads the field once into a local so the checks and the reuse below act on the same result.
    final LuceneResult luceneResult = storedLuceneResult;
    if (luceneResult != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Found precalculated result for page '{}'.", pageId);
      }
      // Example: extractFields(page 42) stored a result with id 42, so extractText(page 42)
      // returns that result's text and clears the field. A later call for page 42 then computes a
      // fresh result.
      if (pageId == luceneResult.getPageId()) {
        final StringBuilder text = luceneResult.getText();
        storedLuceneResult = null;
        return text;
      } else {
        LOG.debug(
            "Have stored Lucene Result for page {}, but encounter page {}. Dropping cached content ...",
            luceneResult.getPageId(), projectdocPage.getId());

        // Clears the mismatched result and falls through to a fresh computation for this page.
        storedLuceneResult = null;
      }
    }

    // Computed from the fetched page, so the stored id is that page's id.
    final LuceneResult newLuceneResult = run(projectdocPage);
    if (newLuceneResult != null) {
      final MacroHandler handler = new MacroHandler(xhtmlContentNoMetrics);
      // The new result is passed to MacroHandler before it is stored and its text returned.
      handler.handle(projectdocPage, newLuceneResult);

      // Kept for the companion extractFields call on the same page.
      storedLuceneResult = newLuceneResult;
      return newLuceneResult.getText();
    } else {
      // Cleared so a stale result from earlier cannot be picked up later.
      storedLuceneResult = null;
      return null;
    }
  }

  /**
   * Build a collection of additional <code>Field</code>s for indexing,
   * separated from the search key. Use this to maintain meta data.
   *
   * @param searchable the object to index.
   * @return collection of <code>Field</code>s for indexing
   */
  public Collection<FieldDescriptor> extractFields(final Object searchable) {
    // Only pages get extra fields; any other searchable yields null.
    if (!(searchable instanceof Page)) {
      return null;
    }

    final Page page = (Page) searchable;
    final long pageId = page.getId();
    if (SPECIAL_LOG.isDebugEnabled()) {
      SPECIAL_LOG.debug("SPECIAL::Page '{}' will be handled now.", pageId);
    }

    final ProjectdocPageHelper projectdocPageHelper =
        ProjectdocPageHelper.readOnlyMode(xhtmlContentNoMetrics,
            contentMarkerSupport);

    final Page projectdocPage = projectdocPageHelper.fetchProjectdocPage(page);
    if (projectdocPage == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Page '{}' is not a 'projectdoc' page. Skipping Lucene indexing.",
            pageId);
      }
      return null;
    }

    // A license error is logged at error level on this path and yields no fields.
    final boolean isInLicenseError = LicenseManager.isInError(licenseManager);
    if (isInLicenseError) {
      LOG.error(
          "projectdoc add-on has detected a license error! The projectdoc properties are not stored and the search is disabled! Please check the license of the projectdoc add-on!");
      return null;
    }

    final LuceneResult luceneResult = storedLuceneResult;
    if (luceneResult != null) {
      // Compares against the page argument's id, not the id of the fetched projectdoc page.
      if (page.getId() == luceneResult.getPageId()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Found precalculated result for page '{}'.", pageId);
        }
        final Collection<FieldDescriptor> fieldDescriptors =
            luceneResult.getFieldDescriptors();
        storedLuceneResult = null;
        return fieldDescriptors;
      } else {
        LOG.debug(
            "Have stored Lucene Result for page {}, but encounter page {}. Dropping cached content ...",
            luceneResult.getPageId(), page.getId());

        storedLuceneResult = null;
      }
    }

    // Unlike extractText, the result is computed from the page argument, so the stored id is the
    // argument's id.
    final LuceneResult newLuceneResult = run(page);
    if (newLuceneResult != null) {
      final MacroHandler handler = new MacroHandler(xhtmlContentNoMetrics);
      handler.handle(page, newLuceneResult);

      // Kept for the companion extractText call on the same page.
      storedLuceneResult = newLuceneResult;
      return newLuceneResult.getFieldDescriptors();
    } else {
      storedLuceneResult = null;
      return null;
    }
  }

  /**
   * Holds one page's id, field descriptors and text buffer. The getters hand out the held
   * collection and builder themselves, not copies.
   */
  public static final class LuceneResult {
    private final long pageId;
    private final Collection<FieldDescriptor> fieldDescriptors;
    private final StringBuilder text;

    private LuceneResult(final long pageId,
        final Collection<FieldDescriptor> fieldDescriptors,
        final StringBuilder text) {
      this.pageId = pageId;
      this.fieldDescriptors = fieldDescriptors;
      this.text = text;
    }

    public Collection<FieldDescriptor> getFieldDescriptors() {
      return fieldDescriptors;
    }

    public StringBuilder getText() {
      return text;
    }

    /**
     * Private, but still reachable from the enclosing extractor, which uses it to match stored
     * results against incoming pages.
     */
    private long getPageId() {
      return pageId;
    }
  }

  /**
   * Returns null when no projectdoc document is found or an IllegalStateException is thrown, and
   * otherwise pairs the collected fields and text under the page id.
   */
  @Nullable
  private LuceneResult run(final Page page) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Lucene indexing page " + page.getId() + ':'
          + page.getDisplayTitle());
    }

    final FieldHandler fieldHandler = new FieldHandler();
    final TextHandler textHandler = new TextHandler();

    // Paired with cleanupLuceneRequest in the finally block, so the request state is released on
    // every path, including the early return and any exception.
    final RequestThreadLocal threadLocal = requestCacheProvider
        .initLuceneRequest();
    try {
      final ConversionContext conversionContext =
          new DefaultConversionContext(page.toPageContext());
      // Sets the Lucene context on the conversion context before the document read below, which is
      // given that same context.
      TransclusionMode.setLuceneRuntimeContext(conversionContext);

      final ConfluenceDocument confluenceDocument =
          new PageConfluenceDocument(page);
      // Reads uncached, so indexing sees the document as it is now rather than as a cached copy.
      final ProjectdocDocument projectdocDocument =
          storeService.readUncachedDocumentFully(spaceAdminCenter,
              confluenceDocument, conversionContext);
      if (projectdocDocument == null) {
        if (LOG.isDebugEnabled()) {
          final String message =
              "Lucene integration: Cannot find projectdoc document for (skipping): "
                  + confluenceDocument;
          LOG.debug(message);
        }
        return null;
      }

      // Fills both handlers, and their collected descriptors and buffer become the result.
      handleProperties(page, fieldHandler, textHandler, projectdocDocument);

      return new LuceneResult(page.getId(), fieldHandler.getFieldDescriptors(),
          textHandler.getBuffer());
    } catch (final IllegalStateException e) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("Cannot find document (" + page.getId()
            + " to store Lucene properties: " + page.getTitle());
      }
      return null;
    } finally {
      requestCacheProvider.cleanupLuceneRequest(threadLocal);
    }
  }

  /**
   * Indexes each property unless it is marked "noindex". A templated property is indexed twice, as
   * its rendered and its text version, and the text version is recorded in support. A plain
   * property is indexed unless support reports it as the text version of a templated property.
   */
  private void handleProperties(final Page page,
      final FieldHandler fieldHandler, final TextHandler textHandler,
      final ProjectdocDocument projectdocDocument) {
    final TemplatePropertySupport support = new TemplatePropertySupport(
        projectdocDocument);

    for (final DocumentProperty property : projectdocDocument
        .getProperties()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Processing property '{}' of document {} ...",
            property.getName(), projectdocDocument.getConfluenceDocumentId());
      }

      if (property.hasControl("noindex")) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Property '{}' of document {} is marked as 'noindex'.",
              property.getName(), projectdocDocument.getConfluenceDocumentId());
        }
        continue;
      }

      final TemplatedPropertyHelper templatedProperty =
          support.create(property);
      // True only when the property has a template and its text counterpart exists in the
      // document.
      if (templatedProperty.isTemplatedProperty()) {
        handleProperty(page, fieldHandler, textHandler, projectdocDocument,
            templatedProperty.getRenderedTemplateProperty());

        final DocumentProperty textVersionProperty =
            templatedProperty.getTextTemplateProperty();
        if (textVersionProperty != null) {
          handleProperty(page, fieldHandler, textHandler, projectdocDocument,
              textVersionProperty);
          // Records the wrapper just indexed, so isTextVersionProperty can recognize it by
          // identity.
          support.addTextVersionProperty(textVersionProperty);
        }
      } else if (!support.isTextVersionProperty(property)) {
        handleProperty(page, fieldHandler, textHandler, projectdocDocument,
            property);
      }
    }
  }

  /**
   * Only values whose rendered form is not blank and whose normalized form is not blank reach the
   * handlers. All other values are only logged.
   */
  private void handleProperty(final Page page,
      final FieldHandler fieldHandler, final TextHandler textHandler,
      final ProjectdocDocument projectdocDocument,
      final DocumentProperty property) {
    final String propertyName = property.getName();
    final DocumentPropertyValue propertyValue = property.getValue();

    if (LOG.isDebugEnabled()) {
      // Logs just the name when the original value has content but its rendered form is blank.
      if (!DocumentPropertyValue.isBlankOriginal(propertyValue)
          && DocumentPropertyValue.isBlankRendered(propertyValue)) {
        LOG.debug(propertyName);
      }
    }

    if (!DocumentPropertyValue.isBlankRendered(propertyValue)) {
      final String normalizedValue =
          ContentPropertiesUtils.normalizeValue(propertyValue);
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Property '{}' of document {} has rendered, normalized value: {}",
            propertyName, projectdocDocument.getConfluenceDocumentId(),
            normalizedValue);
      }

      if (StringUtils.isNotBlank(normalizedValue)) {
        // Both handlers receive the same normalized value: first the field collector, then the
        // text collector.
        fieldHandler.handle(page, propertyName, normalizedValue, property);
        textHandler.handle(page, propertyName, normalizedValue, property);
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug(
              "Property '{}' of document {} has a blank normalized, rendered value for its unrendered value '{}'.",
              property.getName(), projectdocDocument.getConfluenceDocumentId(),
              propertyValue.getOriginalValue());
        }
      }
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Property '{}' of document {} has a blank rendered value for its unrendered value '{}'.",
            property.getName(), projectdocDocument.getConfluenceDocumentId(),
            propertyValue.getOriginalValue());
      }
    }
  }
}
