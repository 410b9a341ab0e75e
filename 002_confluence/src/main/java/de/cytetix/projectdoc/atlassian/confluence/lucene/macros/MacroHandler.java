/*
 * Enriches a page's Lucene result with section and box data found in the macros of the page body.
 * handle runs a field pass and then a text pass. Each pass creates fresh section and box handlers
 * and lets the XHTML content handler feed the body's macro definitions to each one in turn.
 * Afterwards it appends what those handlers collected to the shared result. Within each pass,
 * section output is always appended before box output because of the array order.
 */
package de.cytetix.projectdoc.atlassian.confluence.lucene.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;

import de.cytetix.projectdoc.atlassian.confluence.lucene.DocumentPropertiesExtractor;
import de.cytetix.projectdoc.atlassian.confluence.lucene.macros.box.BoxFieldDescriptorHandler;
import de.cytetix.projectdoc.atlassian.confluence.lucene.macros.box.BoxTextHandler;
import de.cytetix.projectdoc.atlassian.confluence.lucene.macros.section.SectionFieldDescriptorHandler;
import de.cytetix.projectdoc.atlassian.confluence.lucene.macros.section.SectionTextHandler;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacroHandler {
  private static final Logger LOG =
      LoggerFactory.getLogger(MacroHandler.class);

  /**
   * Called once per handler, so the page body is walked separately for each of them.
   */
  private final XhtmlContentHandler xhtmlContentNoMetrics;

  public MacroHandler(final XhtmlContentHandler xhtmlContent) {
    this.xhtmlContentNoMetrics = xhtmlContent;
  }

  public void handle(final Page page,
      final DocumentPropertiesExtractor.LuceneResult newLuceneResult) {
    handleFields(page, newLuceneResult);
    handleText(page, newLuceneResult);
  }

  private void handleFields(final Page page,
      final DocumentPropertiesExtractor.LuceneResult newLuceneResult) {
    // Fields are only added when the result already holds at least one descriptor; with an empty
    // list this pass does nothing.
    if (!newLuceneResult.getFieldDescriptors().isEmpty()) {
      final FieldDescriptorHandler[] handlers =
          { new SectionFieldDescriptorHandler(),
              new BoxFieldDescriptorHandler() };
      run(page, handlers);

      for (final FieldDescriptorHandler handler : handlers) {
        newLuceneResult.getFieldDescriptors()
            .addAll(handler.getFieldDescriptors());
      }
    }
  }

  private void handleText(final Page page,
      final DocumentPropertiesExtractor.LuceneResult newLuceneResult) {
    // Likewise the text pass only runs when the result text is non-empty; the handler buffers put
    // a space before each value, which keeps the appended values apart from the existing text.
    if (newLuceneResult.getText().length() > 0) {
      final TextHandler[] handlers =
          { new SectionTextHandler(), new BoxTextHandler() };
      run(page, handlers);

      for (final TextHandler handler : handlers) {
        newLuceneResult.getText().append(handler.getBuffer());
      }
    }
  }

  /**
   * Builds one conversion context from the page and reuses it for all handlers; toHandler supplies
   * the callback that each macro definition is passed to.
   */
  private void run(final Page page, final HandlerBase[] handlers) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Lucene indexing box titles for page " + page.getId() + ':'
          + page.getDisplayTitle());
    }

    final ConversionContext conversionContext =
        new DefaultConversionContext(page.toPageContext());

    for (final HandlerBase handler : handlers) {
      // A parse failure is only logged at debug level and the loop continues, so the remaining
      // handlers still get their own pass over the body.
      try {
        xhtmlContentNoMetrics.handleMacroDefinitions(page.getBodyAsString(),
            conversionContext, handler.toHandler(),
            MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);
      } catch (final XhtmlException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Cannot handle macro definitions for fragment '"
              + page.getBodyAsString() + "': " + e.getMessage());
        }
      }
    }
  }
}
