/*
 * Renders a rich-text macro body as a definition list: TableParser reads the body and feeds terms
 * and data to a ListBuilder chosen by the base class, without HTML escaping. If no term was added
 * the user sees a help page. Any exception while parsing becomes an inline error block carrying
 * the encoded exception message.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.dl;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.RenderUtils;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

public class DefinitionListMacro extends AbstractDefinitionListMacro
{
  // ****************************** Constructors ******************************

  public DefinitionListMacro(final CoreMacroServices core,
      final ProjectdocUser user,
      final ProjectdocDocumentService documentService,
      final SpaceAdminCenter spaceAdminCenter)
  {
    super(core, user, documentService, spaceAdminCenter);
  }

  // ****************************** Methods ***********************************

  @Override
  public Macro.BodyType getBodyType()
  {
    // The body is rich text, so it goes to TableParser rather than to the line-based
    // WikiMarkupParser used by the compact macros.
    return Macro.BodyType.RICH_TEXT;
  }

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException
  {
    final ProjectdocMacroContext macroContext = createProjectdocMacroContext(parameters,
        body, context);
    final ListBuilder builder = createDefinitionListBuilder(macroContext, false);
    // The builder's buffer already holds the opening list tag at this point; it is closed only
    // through createContent, after parsing succeeds.
    final TableParser parser = new TableParser(builder);

    try
    {
      parser.parse(body);

      // hasTerms is true only after the builder wrote at least one term, so a body from which the
      // parser took no term renders the help page rather than an empty list element.
      if (!builder.hasTerms())
      {
        return renderHelpAndErrorPage();
      }

      final String renderedBody = builder.createContent();
      return renderedBody;
    }
    catch (final Exception e)
    {
      final I18NBean i18n = user.createI18n();
      final String message = e.getMessage();
      final String errorMessage = RenderUtils
          .blockError(i18n.getText(
              "projectdoc.macros.dl.error.cannotParseHtmlBody",
              new String[]{EncodingUtils.htmlEncode(message)}), "");

      return errorMessage;
    }
  }

  private String renderHelpAndErrorPage()
  {
    final I18NBean i18n = user.createI18n();
    // Unlike the compact macros' help page, this one also passes a reference text key.
    return MacroUtils.renderHelpAndErrorPage(i18n,
        "projectdoc.macros.dl.error.body.title",
        "projectdoc.macros.dl.error.body.summary",
        "projectdoc.macros.dl.error.body.contents",
        "projectdoc.macros.dl.error.body.ref");
  }
}
