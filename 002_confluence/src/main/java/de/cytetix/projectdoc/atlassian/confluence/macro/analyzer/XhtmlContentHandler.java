package de.cytetix.projectdoc.atlassian.confluence.macro.analyzer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;

import javax.xml.stream.XMLStreamException;

/**
 * Converting XHTML.
 */
public interface XhtmlContentHandler
{
  /**
   * The section ID to be used. Direct text and macro definitions that are no
   * properties belong to the default section.
   */
  static final String SECTION_ID = "<section>";

  /**
   * Update the definitions for the macro body based on the document type
   * section provided.
   *
   * @param macroBody                the wiki markup representation of the macro
   *                                 body.
   * @param transcludedPageContext   the context of the rendering process.
   * @param sectionMover updater for the definition to adjust the type group.
   *
   * @return the updated macro wiki markup representation.
   *
   * @throws XhtmlException if the macro definitions cannot be found in the given
   *                        macro body.
   */
  public String updateMacroDefinitions(final String macroBody,
                                       final ConversionContext transcludedPageContext,
                                       final MacroDefinitionUpdater sectionMover)
      throws XhtmlException;

  /**
   * Converts a property value to the storage format.
   *
   * @param macro                  the macro definition to adjust the macro
   *                               attributes.
   * @param transcludedPageContext the context of the conversion process.
   *
   * @return the wiki markup representing the given property value in the
   *         document instance.
   *
   * @throws XhtmlException if a problem occurs during the conversion.
   */
  public String convertMacroDefinitionToStorage(final MacroDefinition macro,
                                                final ConversionContext transcludedPageContext)
      throws XhtmlException;

  /**
   * Converts a property value to the view format.
   *
   * @param macroDefinition the definition of the macro.
   * @param conversionContext the context of the conversion process.
   *
   * @return the wiki markup representing the given property value in the
   *         document instance.
   *
   * @throws XhtmlException if a problem occurs during the conversion.
   */
  public String convertMacroDefinitionToView(final MacroDefinition macroDefinition,
                                             final ConversionContext conversionContext)
      throws XhtmlException;

  /**
   * Converts the wiki markup representation of the macro body into an internal
   * representation.
   *
   * @param storageFormat the wiki markup representation of the macro body.
   * @param context       the context of the rendering process.
   * @param handler       the handler to be used to process all macro references.
   * @param marshallMacro adjust the macro body.
   *
   * @throws XhtmlException if the macro definitions cannot be found in the given
   *                        macro body.
   */
  public void handleMacroDefinitions(final String storageFormat, final ConversionContext context,
                                     final MacroDefinitionHandler handler,
                                     final MacroDefinitionMarshallingStrategy marshallMacro)
      throws XhtmlException;

  /**
   * Renders a property.
   *
   * @param propertyName           the name of the property.
   * @param confluencePageFragment the UNRENDERED fragment onto which to apply
   *                               the render step.
   * @param context                the context of the rendering process.
   * @return the page fragment in HTML.
   */
  public String render(final String propertyName, final String confluencePageFragment,
                       final ConversionContext context)
      throws XhtmlException, XMLStreamException;

  /**
   * Renders a property section.
   *
   * @param confluencePageFragment the UNRENDERED fragment onto which to apply
   *                               the render step.
   * @param context                the context of the rendering process.
   * @return the page fragment in HTML.
   */
  public String render(final String confluencePageFragment,
                       final ConversionContext context)
      throws XhtmlException, XMLStreamException;

  /**
   * Renders a confluence page fragment to HTML. The fragment is given as a
   * string with wiki markup.
   *
   * @param xhtml             the confluence page content (fragment) to be
   *                          converted.
   * @param conversionContext the context of the rendering process.
   * @return the converted page content.
   *
   * @throws XMLStreamException if content of this page cannot be parsed.
   * @throws XhtmlException     if an error occurs during rendering of the page.
   */
  public String convertStorageToView(final String xhtml, final ConversionContext conversionContext)
      throws XMLStreamException, XhtmlException;

}
