/*
 * Renders a document property as a link whose visible content is only the "label" parameter. The
 * document and property name are forwarded to the inherited renderContent, but this class never
 * reads the property value itself.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

/**
 * Displays a document property in a specific place of the page as a link.
 */
public class DisplayDocumentPropertyAsLinkMacro
    extends AbstractDisplayDocumentPropertyAsMacro
{
  // ********************************* Constants *********************************

  /**
   * The label for the link.
   */
  private static final String PARAM_LABEL = "label";

  // ******************************* Constructor *********************************

  /**
   * {@inheritDoc}
   */
  public DisplayDocumentPropertyAsLinkMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager)
  {
    super(core, user, bootstrapManager);
  }

  // ********************************** Macros ***********************************

  @Override
  protected String createContent(final ConversionContext baseContext,
      final Map<String, String> parameters, final I18NBean i18n,
      final PropertiesDocument document, final String propertyName,
      final String defaultNotSet) throws PropertyPathRecursionException
  {
    // When the label parameter is absent, null is passed on as the content, and renderContent
    // decides what to show.
    final String content = MacroUtils.getParameter(parameters, PARAM_LABEL, null);
    return renderContent(baseContext, parameters, document, content);
  }
}
