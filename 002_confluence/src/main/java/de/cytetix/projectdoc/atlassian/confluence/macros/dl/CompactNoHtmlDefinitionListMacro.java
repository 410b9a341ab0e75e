/*
 * Renders a plain-text body of ';term: data' lines as a definition list with every term and data
 * item HTML-encoded, so a line like ';Tag: <b>x</b>' shows the angle brackets as text. Apart from
 * the escaping flag it follows the same path as the compact macro: build the macro context, get a
 * list builder from the base class, then hand body and builder to render.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.dl;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

public class CompactNoHtmlDefinitionListMacro
    extends AbstractCompactDefinitionListMacro
{
  // ****************************** Constructors ******************************

  public CompactNoHtmlDefinitionListMacro(final CoreMacroServices core,
      final ProjectdocUser user,
      final ProjectdocDocumentService documentService,
      final SpaceAdminCenter spaceAdminCenter)
  {
    super(core, user, documentService, spaceAdminCenter);
  }

  // ****************************** Methods ***********************************

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException
  {
    final ProjectdocMacroContext macroContext = createProjectdocMacroContext(parameters,
        body, context);
    // true makes the builder pass each term and data item through EncodingUtils.htmlEncode before
    // appending it.
    final ListBuilder builder = createDefinitionListBuilder(macroContext, true);

    return render(body, builder);
  }
}
