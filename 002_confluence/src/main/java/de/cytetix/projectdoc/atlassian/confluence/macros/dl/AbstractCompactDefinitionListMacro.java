/*
 * Shared rendering for the plain-text definition-list macros: a subclass builds a ListBuilder and
 * hands it, with the raw macro body, to render. render feeds the trimmed body to WikiMarkupParser
 * and returns the builder's finished markup. A body that yields no term gets a help page instead,
 * and any exception during parsing becomes an inline error block rather than propagating.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.dl;

import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.RenderUtils;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCompactDefinitionListMacro
    extends AbstractDefinitionListMacro
{
  // ****************************** Constructors ******************************

  protected AbstractCompactDefinitionListMacro(final CoreMacroServices core,
      final ProjectdocUser user, final ProjectdocDocumentService documentService,
      final SpaceAdminCenter spaceAdminCenter)
  {
    super(core, user, documentService, spaceAdminCenter);
  }

  // ****************************** Methods ***********************************

  @Override
  public Macro.BodyType getBodyType()
  {
    // Plain text delivers the body as raw lines, which is the form the line-based WikiMarkupParser
    // reads.
    return Macro.BodyType.PLAIN_TEXT;
  }

  protected String render(final String body, final ListBuilder builder)
  {
    try
    {
      // A blank or null body renders nothing at all, not the help page; only a body that has lines
      // but no ';' term reaches the help page below.
      if (StringUtils.isBlank(body))
      {
        return "";
      }

      final String normalizedBody = body.trim();

      final WikiMarkupParser parser = new WikiMarkupParser(builder);
      parser.parse(normalizedBody);

      // Terms are counted as the builder writes them, so a body such as 'just text', with no line
      // starting with ';', ends here.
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
      final String errorMessage = RenderUtils.blockError(
          i18n.getText(
              "projectdoc.macros.compactdl.error.cannotParseBody",
              new String[] {EncodingUtils.htmlEncode(message)}), "");

      return errorMessage;
    }
  }

  private String renderHelpAndErrorPage()
  {
    final I18NBean i18n = user.createI18n();
    return MacroUtils.renderHelpAndErrorPage(i18n,
        "projectdoc.macros.compactdl.error.body.title",
        "projectdoc.macros.compactdl.error.body.summary",
        "projectdoc.macros.compactdl.error.body.contents");
  }
}
