/*
 * Wraps an XhtmlContent delegate so it can serve as an XhtmlContentHandler. Both render methods
 * turn a storage-format fragment into view HTML through a batched render request holding that one
 * fragment. Every other method forwards unchanged to the delegate. When rendering fails on a
 * fragment that contains CDATA, the fragment is re-encoded by a CdataConfluenceLinkResolver,
 * rendered again through the same method, and decoded. The delegate, set once in the constructor,
 * is the only state.
 */
package de.cytetix.projectdoc.atlassian.confluence.macro.analyzer;

import com.atlassian.confluence.content.render.xhtml.BatchedRenderRequest;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.view.BatchedRenderResult;
import com.atlassian.confluence.content.render.xhtml.view.RenderResult;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import de.cytetix.projectdoc.atlassian.confluence.util.CdataConfluenceLinkResolver;

import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders fragments with a batch request on the delegate and passes all other
 * calls on to the delegate.
 */
public class MetricsWorkaround implements XhtmlContentHandler
{
  /**
   * Messages are logged under the category of PropertyValueMacroAnalyser, so they appear together
   * with that analyser's output.
   */
  private static final Logger LOG = LoggerFactory.getLogger(PropertyValueMacroAnalyser.class);

  /**
   * The wrapped content service; each method of this class ends in a call on it.
   */
  private final XhtmlContent xhtmlContentDelegate;

  public MetricsWorkaround(final XhtmlContent xhtmlContent)
  {
    this.xhtmlContentDelegate = xhtmlContent;
  }

  // --- workaround --------------------------------------------------------------

  /**
   * Renders a fragment of the default section.
   *
   * @param confluencePageFragment the UNRENDERED fragment onto which to apply
   *                               the analysis.
   * @param context                the context of the rendering process.
   *
   * @return the page fragment analyzed.
   */
  @Override
  public String render(final String confluencePageFragment,
                       final ConversionContext context)
      throws XhtmlException, XMLStreamException
  {
    // The section ID serves only as the property name in log messages, so render(fragment, ctx)
    // behaves like render("<section>", fragment, ctx).
    return render(SECTION_ID, confluencePageFragment, context);
  }

  /**
   * Returns the rendered HTML on success and the input unchanged when the delegate yields no batch
   * or no result. When rendering fails, it retries on CDATA content and otherwise throws.
   */
  @Override
  public String render(final String propertyName,
                       final String confluencePageFragment,
                       final ConversionContext context)
      throws XhtmlException, XMLStreamException
  {
    // The batch holds exactly one fragment, so only the first result of the first batch result is
    // read below.
    final BatchedRenderRequest batch = new BatchedRenderRequest(context,
        Collections.singletonList(confluencePageFragment));
    final List<BatchedRenderResult> batchResult = xhtmlContentDelegate.convertStorageToView(batch);
    if (!batchResult.isEmpty())
    {
      final List<RenderResult> batchedResults = batchResult.get(0).getResults();
      if (!batchedResults.isEmpty())
      {
        final RenderResult renderResult = batchedResults.get(0);
        // The render output is read before the success check because it becomes either the
        // returned HTML or the exception message.
        final String renderedValue = renderResult.getRender();
        if (renderResult.isSuccessful())
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug("Rendering unrendered value '{}' for property '{}' succeeded with '{}'.", confluencePageFragment,
                propertyName, renderedValue);
          }
          return renderedValue;
        }
        else if (confluencePageFragment.contains("<![CDATA["))
        {
          if (LOG.isWarnEnabled())
          {
            LOG.warn("{}: Cannot analyze property value from page fragment: {}", propertyName, confluencePageFragment);
          }

          // The resolver parses the fragment with its CDATA sections handled. The root element's
          // HTML is rendered through this same method, and the result is mapped back by decode on
          // the same resolver instance, so that instance must be kept until decode runs.
          final CdataConfluenceLinkResolver cdataEscaped =
              new CdataConfluenceLinkResolver(confluencePageFragment, false);
          final Element htmlBody = cdataEscaped.parseToRootElement();
          final String content = render(propertyName, htmlBody.html(), context);
          return cdataEscaped.decode(content);
        }
        else
        {
          if (LOG.isErrorEnabled())
          {
            LOG.error("{}: Cannot analyze property value from page fragment: {}", propertyName, confluencePageFragment);
          }

          // The exception message is the delegate's failed render output, not the fragment or the
          // property name.
          throw new XhtmlException(renderedValue);
        }
      }
      else if (LOG.isDebugEnabled())
      {
        LOG.debug("Rendering unrendered value '{}' for property '{}' has no result for the batch of size 1. Continuing with the unrendered value.",
            confluencePageFragment, propertyName);
      }
    }
    else if (LOG.isDebugEnabled())
    {
      LOG.debug("Rendering unrendered value '{}' for property '{}' has no batch result. Continuing with the unrendered value.",
          confluencePageFragment, propertyName);
    }

    // Reached only when the delegate returned an empty batch list or an empty result list; the
    // caller then gets the unrendered storage markup.
    return confluencePageFragment;
  }

  // --- delegated members -------------------------------------------------------

  @Override
  public void handleMacroDefinitions(final String storageFormat,
                                     final ConversionContext context,
                                     final MacroDefinitionHandler handler,
                                     final MacroDefinitionMarshallingStrategy marshallMacro)
      throws XhtmlException
  {
    // From here on, each method forwards its arguments and result, and any exception, to the
    // delegate without change.
    xhtmlContentDelegate.handleMacroDefinitions(storageFormat, context, handler, marshallMacro);
  }

  @Override
  public String convertMacroDefinitionToView(final MacroDefinition macroDefinition,
                                             final ConversionContext conversionContext)
      throws XhtmlException
  {
    return xhtmlContentDelegate.convertMacroDefinitionToView(macroDefinition, conversionContext);
  }

  @Override
  public String convertMacroDefinitionToStorage(final MacroDefinition macro,
                                                final ConversionContext transcludedPageContext)
      throws XhtmlException
  {
    return xhtmlContentDelegate.convertMacroDefinitionToStorage(macro, transcludedPageContext);
  }

  @Override
  public String updateMacroDefinitions(final String macroBody,
                                       final ConversionContext transcludedPageContext,
                                       final MacroDefinitionUpdater sectionMover)
      throws XhtmlException
  {
    return xhtmlContentDelegate.updateMacroDefinitions(macroBody, transcludedPageContext, sectionMover);
  }

  @Override
  public String convertStorageToView(final String content,
                                     final ConversionContext conversionContext)
      throws XMLStreamException, XhtmlException
  {
    // Unlike render, this overload passes the whole string to the delegate's non-batched
    // conversion with no CDATA retry.
    return xhtmlContentDelegate.convertStorageToView(content, conversionContext);
  }
}
