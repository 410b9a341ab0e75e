/*
 * Creates a DeepLinkRenderer for one document and its conversion context, using a path context and
 * an optional set that gathers referenced property paths.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.Set;

public interface DeepLinkRendererFactory
{
  DeepLinkRenderer createDeepLinkRenderer(SelectedPropertyPath.PathContext pathContext,
      PropertiesDocument document, ConversionContext conversionContext,
      final Set<String> refs);
}
