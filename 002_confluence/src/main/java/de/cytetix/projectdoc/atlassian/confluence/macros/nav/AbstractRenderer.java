/*
 * Shared base for the navigation renderers, which write list items into the buffer owned by the
 * NavigationMacroContext. Subclasses implement render and report whether their mode is maze. They
 * use calcDoctypes to build a doctype filter and isAcceptedDoctype to apply it. They use the link
 * element methods to emit each document as an li holding a link created by the context. Link items
 * carry the base CSS class given at construction.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.nav;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Common services for rendering parts in the navigation macro.
 */
public abstract class AbstractRenderer {
  // --Members--------------------------------------------------------------

  protected final NavigationMacro.NavigationMacroContext context;

  protected final ProjectdocMacroContext macroContext;

  protected final String doctypeName;

  // --Constructors---------------------------------------------------------

  protected AbstractRenderer(final NavigationMacro.NavigationMacroContext context,
      final String baseCss) {
    this.context = context;
    this.macroContext = context.getMacroContext();
    // The localized name of the doctype property, used both to read the current document's doctype
    // and to match other documents against the filter.
    this.doctypeName =
        context.getI18n().getText("projectdoc.doctype.common.doctype");
    this.baseCss = baseCss;
  }

  // --Methods--------------------------------------------------------------

  public abstract boolean isMazeMode();

  public abstract void render();

  /**
   * Returns the doctypes named by the property as comma-separated text. When that text is blank,
   * the set holds only the current document's normalized doctype, which is null if that document
   * has no doctype property, so the default filter keeps the current document's own type.
   */
  protected final Set<String> calcDoctypes(final PropertyName propertyName) {
    final String doctypesString =
        macroContext.getPropertyAsString(propertyName);
    final Set<String> doctypes = new HashSet<>();
    if (StringUtils.isBlank(doctypesString)) {
      final DocumentProperty doctypeProperty =
          context.getCurrentDocument().getProperty(doctypeName);
      final String doctype =
          doctypeProperty != null ? doctypeProperty.getNormalizedRenderedValue()
              : null;
      doctypes.add(doctype);
    } else {
      for (final String doctype : Utils.splitByComma(doctypesString)) {
        doctypes.add(doctype);
      }
    }
    return doctypes;
  }

  public static final String CSS_PROJECTDOC_NOT_AVAILABLE =
      "projectdoc-not-available";

  protected final void renderDocumentLinkElement(
      final RenderingPropertiesDocument document, final String css) {
    renderDocumentLinkElement(document, css, null);
  }

  protected final void renderDocumentLinkElement(
      final RenderingPropertiesDocument document, final String css,
      final @Nullable String label) {
    renderDocumentLinkElementStart(document, css, label);
    renderDocumentLinkElementEnd();
  }

  protected final void renderDocumentLinkElementStart(
      final RenderingPropertiesDocument document, final String css) {
    renderDocumentLinkElementStart(document, css, null);
  }

  protected final void renderDocumentLinkElementStart(
      final RenderingPropertiesDocument document, final String css,
      final @Nullable String label) {
    // Example: base class projectdoc-navigation-child with css projectdoc-navigation-first-child
    // gives "projectdoc-navigation-child projectdoc-navigation-first-child", while a blank css
    // leaves only the base class. The unencoded classes go on to addLink, which prepends the
    // macro's css parameter.
    final String cssClasses =
        StringUtils.isBlank(css) ? baseCss : baseCss + ' ' + css;
    context.getBuffer().append("<li class=\"")
        .append(EncodingUtils.encodeHtmlAttributeValue(cssClasses))
        .append("\">");
    context.addLink(document, cssClasses, label);
  }

  /**
   * Closes the item opened by renderDocumentLinkElementStart; calls must be paired, with any
   * nested content written in between.
   */
  protected final void renderDocumentLinkElementEnd() {
    context.getBuffer().append("</li>");
  }

  private final String baseCss;

  protected final boolean isAcceptedDoctype(final Set<String> requiredDoctypes,
      final RenderingPropertiesDocument document) {
    // A null document is never accepted. An empty set accepts every non-null document; otherwise
    // the document's normalized doctype must be in the set.
    return document != null && (requiredDoctypes.isEmpty() || requiredDoctypes
        .contains(DocumentProperty.getNormalizedRenderedValue(
            document.getProperty(doctypeName))));
  }

  protected final void createNotAvailableElement(final StringBuilder buffer,
      final String css, final @Nullable String label) {
    // Unlike link items, this entry carries the caller's class plus the not-available marker
    // instead of the base class, and a null label leaves the span empty.
    buffer.append("<li><span class=\"").append(css).append(' ')
        .append(CSS_PROJECTDOC_NOT_AVAILABLE).append("\">");
    if (label != null) {
      buffer.append(label);
    }
    buffer.append("</span></li>");
  }

}
