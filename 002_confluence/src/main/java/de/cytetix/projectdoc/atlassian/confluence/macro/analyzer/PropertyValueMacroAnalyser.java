package de.cytetix.projectdoc.atlassian.confluence.macro.analyzer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.api.doctypes.Doctype;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyRef;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyRefMap;
import de.cytetix.projectdoc.atlassian.confluence.document.RenderResult;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.IdForConfluenceLinkSupplier;

import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties of a document have structured content in wiki markup. This class
 * analyzes this structured content.
 */
public class PropertyValueMacroAnalyser
{

  // ********************************************************************************
  // === Statics ===
  // ********************************************************************************

  private static final Logger LOG = LoggerFactory.getLogger(PropertyValueMacroAnalyser.class);

  // ********************************************************************************
  // === Attributes ===
  // ********************************************************************************

  /**
   * Gives access to the spaces.
   */
  private final SpaceManager spaceManager;

  /**
   * Gives access to the pages.
   */
  private final PageManager pageManager;

  /**
   * Converts the macro content.
   */
  private final XhtmlContentHandler xhtmlContentNoMetrics;

  /**
   * Access the i18n resource bundle of the user.
   */
  private final I18NBean i18n;

  // ********************************************************************************
  // === Constructor ===
  // ********************************************************************************

  /**
   * Default constructor.
   *
   * @param spaceManager    gives access to the spaces.
   * @param pageManager     gives access to the pages.
   * @param xhtmlContent    converts the macro content.
   * @param i18n            access the i18n resource bundle of the user.
   */
  public PropertyValueMacroAnalyser(final SpaceManager spaceManager,
                                    final PageManager pageManager,
                                    final XhtmlContentHandler xhtmlContent,
                                    final I18NBean i18n)
  {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.xhtmlContentNoMetrics = xhtmlContent;
    this.i18n = i18n;
  }

  // ********************************************************************************
  // === Methods ===
  // ********************************************************************************

  /**
   * Analyzes the unrendered property value representation of a wiki markup
   * fragment.
   *
   * @param propertyName           the name of the property.
   * @param confluencePageFragment the UNRENDERED fragment onto which to apply
   *                               the analysis.
   * @param context                the context of the rendering process.
   *
   * @return the page fragment analyzed.
   *
   * @throws XMLStreamException if content from the given page fragment cannot be
   *                            parsed.
   * @throws XhtmlException     if the given page fragment cannot be rendered.
   */
  public RenderResult analyze(final String propertyName, final String confluencePageFragment,
                              final ConversionContext context)
      throws XMLStreamException, XhtmlException
  {
    // Link targets found during tracking are collected into this set. It is also exposed to the
    // rendering process through the context under "DocumentPropertyRefs".
    final Set<DocumentPropertyRef> refs = new HashSet<>(64);
    final DocumentPropertyRefMap propertyRefs = new DocumentPropertyRefMap();
    // Both properties must be set before any rendering, so macros rendered within this call can
    // add to the collections. The finally block removes them, so they never leak into a later
    // analysis on the same context.
    context.setProperty("DocumentPropertyRefs", refs);
    context.setProperty(DocumentPropertyRefMap.KEY, propertyRefs);

    try
    {
      if (LOG.isDebugEnabled())
      {
        final ContentEntityObject entity = context.getPageContext().getEntity();
        LOG.debug(propertyName + ": Analyze property value from page" +
            (entity != null ? " (" + entity.getIdAsString() + ")" : "") +
            " fragment: " + confluencePageFragment);
      }

      final String renderedValue;
      // Plain properties skip rendering and keep their raw fragment as the rendered value.
      if (Doctype.isPlainProperty(propertyName))
      {
        renderedValue = confluencePageFragment;
      }
      else
      {
        final ContentEntityObject entity = context.getPageContext().getEntity();
        // Link tracking needs a space-bound entity for the id supplier. Fragments without
        // "<ac:link>", or on other entity types, are rendered without collecting link targets.
        if (confluencePageFragment.contains("<ac:link") && entity instanceof SpaceContentEntityObject)
        {
          if(LOG.isDebugEnabled())
          {
            LOG.debug("Analyse '{}' with tracking ...", propertyName);
          }

          final String renderedFragment =
                xhtmlContentNoMetrics.render(propertyName, confluencePageFragment, context);
            final IdForConfluenceLinkSupplier helper = new IdForConfluenceLinkSupplier(spaceManager, pageManager,
                (SpaceContentEntityObject) entity, i18n, refs);
            // The id supplier receives both the raw and the rendered fragment, and fills refs
            // while producing the final value.
            renderedValue = helper.provideIds(confluencePageFragment, renderedFragment);
        }
        else
        {
          if(LOG.isDebugEnabled())
          {
            LOG.debug("Analyse '{}' without tracking ...", propertyName);
          }

          renderedValue = xhtmlContentNoMetrics.render(propertyName, confluencePageFragment, context);
        }
      }

      if (LOG.isDebugEnabled())
      {
        final ContentEntityObject entity = context.getPageContext().getEntity();
        LOG.debug(propertyName + ": Analyze property value of '" + propertyName + "' from page" +
            (entity != null ? " (" + entity.getIdAsString() + ")" : "") +
            " fragment: " + confluencePageFragment + " => " + renderedValue);
      }

      // The property refs map is read only after rendering, since macros filled it during the
      // render calls above.
      final String renderedPropertyRefs = propertyRefs.toPropertyValue();
      return RenderResult.createResult(confluencePageFragment, renderedValue, refs, renderedPropertyRefs);
    }
    catch (final Throwable e)
    { // NOSONAR
      if (LOG.isWarnEnabled())
      {
        final ContentEntityObject entity = context.getPageContext().getEntity();
        LOG.warn(propertyName + ": Cannot analyze property value of '" + propertyName + "' from page " +
            (entity != null ? '(' + entity.getIdAsString() + ") " : "") +
            "fragment: " + confluencePageFragment);
      }

      throw new XhtmlException(propertyName + ": Cannot analyze property value from page fragment.", e);
    }
    finally
    {
      context.removeProperty("DocumentPropertyRefs");
      context.removeProperty(DocumentPropertyRefMap.KEY);
    }
  }
}
