/*
 * Builds the HTML head fragment of meta and link tags for a Confluence page. toHtml reads the page
 * ID from the Sitemesh page properties, and a HtmlFragmentBuilder loads that page and resolves its
 * projectdoc document; properties carrying the export control become meta tags and those carrying
 * export-schema become link tags. After that, each metadata set named in the space's metadata-sets
 * property is looked up in MetadataRecordRegistry and rendered through a
 * RenderingHtmlFragmentBuilder that writes into the same buffer. All tags collect in one
 * StringBuilder whose text is returned, and any missing input yields an empty string.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.html.meta;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.profiling.VelocitySitemeshPage;
import com.google.common.base.Objects;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.cache.RequestThreadLocal;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates meta tags from a given page.
 */
public class MetaTagsGenerator
{
  // ********************************************************************
  // Constants
  // ********************************************************************

  private static final String KEY_PAGE_ID = "page.pageId";

  private static final Logger LOG = LoggerFactory
      .getLogger(MetaTagsGenerator.class);

  // ********************************************************************
  // Variables
  // ********************************************************************

  private final ProjectdocDocumentService documentService;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  /**
   * Handed on to FragmentRendererHelper, which uses it to render property values.
   */
  private final XhtmlContentHandler xhtmlContentNoMetrics;

  /**
   * Used both to look up the document and to find the space console that supplies the locale and
   * the metadata-set configuration.
   */
  private final SpaceAdminCenter spaceAdminCenter;

  private final I18NBeanFactory i18nBeanFactory;

  // ********************************************************************
  // Construction
  // ********************************************************************

  /**
   * Default constructor.
   *
   * @param documentService
   *          a service to access the documents to read the property values from.
   * @param spaceManager
   *          the manager of Confluence spaces.
   * @param pageManager
   *          the manager of Confluence pages.
   * @param xhtmlContentNoMetrics
   *          the handler to render XHTML content.
   * @param spaceAdminCenter
   *          the space administration center.
   * @param i18nBeanFactory
   *          the service to retrieve internationalization text resolvers.
   */
  public MetaTagsGenerator(
      final ProjectdocDocumentService documentService,
      final SpaceManager spaceManager, final PageManager pageManager,
      final XhtmlContentHandler xhtmlContentNoMetrics,
      final SpaceAdminCenter spaceAdminCenter,
      final I18NBeanFactory i18nBeanFactory)
  {
    this.documentService = documentService;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.xhtmlContentNoMetrics = xhtmlContentNoMetrics;
    this.spaceAdminCenter = spaceAdminCenter;
    this.i18nBeanFactory = i18nBeanFactory;
  }

  // ********************************************************************
  // Methods
  // ********************************************************************

  class HtmlFragmentBuilder
  {
    /**
     * Space configuration property listing the keys of the metadata sets to render; each key is
     * looked up in MetadataRecordRegistry, and keys with no registered record add nothing.
     */
    public static final String SPACE_PROPERTY_METADATA_SETS = "metadata-sets";

    private final VelocitySitemeshPage page;

    /**
     * Shared output: tags appended by this builder and by any builder created from it through the
     * delegate constructor end up here, in call order.
     */
    private final StringBuilder buffer;

    HtmlFragmentBuilder(final VelocitySitemeshPage page)
    {
      // Only the initial capacity; the buffer grows as needed.
      this(page, new StringBuilder(4092));
    }

    HtmlFragmentBuilder(final HtmlFragmentBuilder delegate)
    {
      // Reuses the delegate's buffer instead of copying it, so tags written by the new builder
      // appear in the delegate's toString().
      this(delegate.page, delegate.buffer);
    }

    HtmlFragmentBuilder(final VelocitySitemeshPage page,
        final StringBuilder buffer)
    {
      this.page = page;
      this.buffer = buffer;
    }

    void addMeta(final String key, final String value)
    {
      // A blank key or value emits nothing, so a property that renders empty produces no tag; both
      // parts are attribute-encoded before writing.
      if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value))
      {
        buffer.append("<meta name=\"").append(normalize(key))
            .append("\" content=\"").append(normalize(value)).append("\">\n");
      }
    }

    void addLink(final String rel, final String href)
    {
      // Unlike addMeta, there is no blank check here, so an empty rel or href still produces a
      // link tag.
      buffer.append("<link rel=\"").append(normalize(rel)).append("\" href=\"")
          .append(normalize(href)).append("\">\n");
    }

    private void addProjectdocDocument(final Long pageId)
    {
      // Unboxing requires a non-null ID; toHtml only gets here after getAsLong returned a value.
      final Page page = pageManager.getPage(pageId.longValue());
      // An ID that resolves to no page adds no tags.
      if (page != null)
      {
        final ConfluenceDocument confluenceDocument =
            new PageConfluenceDocument(page);

        final ConversionContext conversionContext =
            new DefaultConversionContext(page.toPageContext());
        // Sets up the per-request cache for this conversion context; the finally block disposes of
        // it even when rendering throws, and the null check covers the case where no cache handle
        // is returned.
        final RequestThreadLocal threadLocal =
            RequestThreadLocal.ensureCache(conversionContext);
        try
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug(
                "Space key for page {} ({}) of conversion context is: {}",
                page.getDisplayTitle(), page.getId(),
                conversionContext.getSpaceKey());
          }

          addProjectdocDocument(conversionContext, confluenceDocument);
        }
        finally
        {
          if (threadLocal != null)
          {
            threadLocal.dispose();
          }
        }
      }
    }

    private void addProjectdocDocument(
        final ConversionContext conversionContext,
        final ConfluenceDocument confluenceDocument)
    {
      // Built from the page's conversion context, so property loading sees the same page and
      // space.
      final PropertiesLoadContext loadContext =
          PropertiesLoadContext.createWithContext(conversionContext);
      final ProjectdocDocument document = documentService
          .getDocumentFor(spaceAdminCenter, confluenceDocument, loadContext);
      // When no document is found for the page, nothing is added at all.
      if (document != null)
      {
        final SpaceAdminConsole console =
            spaceAdminCenter.ensureConsoleFor(conversionContext);
        // Texts resolve in the space console's locale when a console exists, otherwise through the
        // default bean; this also decides which property names the metadata sets find, since they
        // look properties up by translated name.
        final I18NBean i18n = console != null
            ? i18nBeanFactory.getI18NBean(console.calcLocale())
            : i18nBeanFactory.getI18NBean();
        final FragmentRendererHelper renderer = FragmentRendererHelper.create(
            spaceAdminCenter, spaceManager, pageManager,
            xhtmlContentNoMetrics, document, i18n);
        // Properties are visited in document order; export is checked first, so a property
        // carrying both controls becomes only a meta tag. The property name becomes the meta name
        // or link rel, the rendered value its content or href.
        for (final DocumentProperty property : document.getProperties())
        {
          if (property.hasControl("export"))
          {
            final String name = property.getName();
            // renderAndSet must run first, because it fills the normalized rendered value read on
            // the next line.
            property.renderAndSet(conversionContext, renderer);
            final String value = property.getNormalizedRenderedValue();
            addMeta(name, value);
          }
          else if (property.hasControl("export-schema"))
          {
            final String name = property.getName();
            property.renderAndSet(conversionContext, renderer);
            final String value = property.getNormalizedRenderedValue();
            addLink(name, value);
          }
        }
        // Metadata sets come from space configuration, so without a console only the
        // export-controlled tags are written.
        if (console != null)
        {
          final PropertiesDocument propertiesDocument =
              new PropertiesDocument(confluenceDocument, document);
          // Example: a list of DC then HTML renders the Dublin Core tags first and the HTML tags
          // after them; a key listed twice is rendered twice.
          final List<String> requestedMetadataList =
              console.getPropertyAsList(SPACE_PROPERTY_METADATA_SETS, null);
          if (!requestedMetadataList.isEmpty())
          {
            // Shares this builder's buffer, so the metadata-set tags follow the export tags in the
            // output.
            final RenderingHtmlFragmentBuilder renderingBuilder =
                new RenderingHtmlFragmentBuilder(this, i18n, renderer,
                    conversionContext, propertiesDocument);
            for (final String requestedMetadata : requestedMetadataList)
            {
              MetadataRecordRegistry.INSTANCE.render(renderingBuilder,
                  requestedMetadata);
            }
          }
        }
      }
    }

    /**
     * Adds lookups of document properties by internationalization key on top of the base builder;
     * MetadataRecord implementations receive this type.
     */
    class RenderingHtmlFragmentBuilder extends HtmlFragmentBuilder
    {
      private final I18NBean i18n;

      private final FragmentRendererHelper renderer;

      private final ConversionContext conversionContext;

      private final PropertiesDocument propertiesDocument;

      RenderingHtmlFragmentBuilder(final HtmlFragmentBuilder delegate,
          final I18NBean i18n, final FragmentRendererHelper renderer,
          final ConversionContext conversionContext,
          final PropertiesDocument propertiesDocument)
      {
        super(delegate);
        this.i18n = i18n;
        this.renderer = renderer;
        this.conversionContext = conversionContext;
        this.propertiesDocument = propertiesDocument;
      }

      /**
       * Adds a meta tag based on the rendered value of a document property.
       *
       * @param key
       *          the name to distinguish the meta tag.
       * @param propertyNameKey
       *          the internationalization key of the property to read the value
       *          from.
       * @return the value or <code>null</code> if none was added.
       */
      public String addMetaProperty(final String key,
          final String propertyNameKey)
      {
        // With null as the alternative, the tag is suppressed only when the value itself is null.
        return addMetaPropertyIfDiffers(key, propertyNameKey, null);
      }

      /**
       * Adds a meta tag based on the rendered value of a document property,
       * unless that value equals the given alternative.
       *
       * @param key
       *          the name to distinguish the meta tag.
       * @param propertyNameKey
       *          the internationalization key of the property to read the value
       *          from.
       * @param alternative
       *          the value that, if equal to the resolved value, suppresses the
       *          meta tag.
       * @return the value or <code>null</code> if none was added.
       */
      public String addMetaPropertyIfDiffers(final String key,
                                             final String propertyNameKey,
                                             final String alternative)
      {
        if (propertyNameKey != null)
        {
          // The key is translated into the property name as it appears in the document, using the
          // locale chosen when this builder was created.
          final String propertyName = i18n.getText(propertyNameKey);
          final DocumentProperty property =
              propertiesDocument.getProperty(propertyName);
          if (property != null)
          {
            property.renderAndSet(conversionContext, renderer);
            final String value = property.getNormalizedRenderedValue();
            // Example: DublinCore passes the rendered name here; if the title renders to the same
            // text, no DCTERMS.alternative tag is written and null is returned. A blank value is
            // still returned although addMeta writes no tag for it.
            if (!Objects.equal(value, alternative))
            {
              addMeta(key, value);
              return value;
            }
          }
        }

        // Reached when the key is null, the property is missing, or its value equals the
        // alternative.
        return null;
      }
    }

    private Object normalize(final String value)
    {
      // Attribute encoding applied to every key, value, rel and href written into the buffer.
      return EncodingUtils.encodeHtmlAttributeValue(value);
    }

    @Override
    public String toString()
    {
      // Returns everything written so far, including tags from builders that share this buffer.
      return buffer.toString();
    }

  }

  // ********************************************************************
  // Methods
  // ********************************************************************

  public String toHtml(final VelocitySitemeshPage sitemeshPage)
  {
    // Every early exit, whether no page, no properties or no usable page ID, returns an empty
    // string, never null.
    if (sitemeshPage != null)
    {
      final Map<String, String> pageProperties = getPropertiesFrom(sitemeshPage);
      if (pageProperties != null)
      {
        final Long pageId = getAsLong(pageProperties, KEY_PAGE_ID);
        if (pageId != null)
        {
          // A fresh builder and buffer per call, so tags from different pages never mix.
          final HtmlFragmentBuilder builder = new HtmlFragmentBuilder(sitemeshPage);

          builder.addProjectdocDocument(pageId);

          final String htmlFragment = builder.toString();
          return htmlFragment;
        }
      }
    }
    return "";
  }

  private Long getAsLong(final Map<String, String> pageProperties,
      final String key)
  {
    // Example: "12345" becomes 12345L; "abc", or digits too large for a long, throw
    // NumberFormatException and give null, as does a blank or absent entry.
    final String valueString = pageProperties.get(key);
    if (StringUtils.isNotBlank(valueString))
    {
      try
      {
        final long value = Long.parseLong(valueString);
        return value;
      }
      catch (final NumberFormatException e)
      {
        // not a valid page ID, fall through to return null
      }
    }

    return null;
  }

  private static Map<String, String> getPropertiesFrom(
      final VelocitySitemeshPage page)
  {
    return page.getProperties();
  }
}
