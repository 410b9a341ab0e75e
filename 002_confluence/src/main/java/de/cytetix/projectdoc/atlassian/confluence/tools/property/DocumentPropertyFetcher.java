package de.cytetix.projectdoc.atlassian.confluence.tools.property;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PageFragmentNormalizer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.DocumentContent;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match.IdentifiedContent;

import javax.annotation.CheckForNull;

/**
 * Looks up properties, transcluded sections and identified content of projectdoc documents.
 */
public interface DocumentPropertyFetcher {
  /**
   * Returns the stored property, or a section rendered from the page's transclusion of that name;
   * null if neither exists.
   */
  @CheckForNull
  DocumentProperty fetch(ConversionContext conversionContext,
      ProjectdocPropertiesDocumentFacade doc, String propertyName,
      PageFragmentNormalizer normalizer);

  /**
   * Fetches the property value from the given document.
   * 
   * @param conversionContext the context of the transclusion source page (and
   *          <em>not</em> of the current operation where the transclusion is
   *          in use!).
   * @param doc the document to fetch the property from.
   * @param propertyName the name of the property which is required.
   * @return the property or {@code null}, if the given property name is not
   *         defined.
   */
  @CheckForNull
  DocumentProperty fetchProperty(final ConversionContext conversionContext,
      PropertiesDocument doc, String propertyName);

  /**
   * Fetches the section identified by the given section marker.
   * 
   * @param conversionContext the context of the transclusion source page (and
   *          <em>not</em> of the current operation where the transclusion is
   *          in use!).
   * @param doc the document to fetch the section from.
   * @param sectionName the name of the transclusion/section that is required.
   * @return the section or {@code null}, if the given transclusion is not
   *         defined on the given page.
   */
  @CheckForNull
  IdentifiedContent fetchSection(final ConversionContext conversionContext,
      PropertiesDocument doc, String sectionName);

  /**
   * Collects all identified content from the given page fragment. A fragment that cannot be parsed
   * is not reported as an error.
   */
  DocumentContent getIdentifiedContent(ConversionContext conversionContext,
      String confluencePageFragment);
}
