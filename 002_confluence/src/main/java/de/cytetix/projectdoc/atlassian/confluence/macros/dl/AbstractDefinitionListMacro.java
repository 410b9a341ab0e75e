/*
 * Common base for the definition-list macros: it turns macro parameters and the conversion context
 * into a ProjectdocMacroContext, then picks and configures the ListBuilder that writes the output.
 * The builder type depends on the 'pretend-being-a' property and the print quirk modes, so the
 * same macro can emit a dl, a bullet list or a bold-term list. CSS classes come from the dlclass,
 * dtclass and ddclass parameters, with a space property as fallback for the list class. Subclasses
 * call createProjectdocMacroContext first and pass its result to createDefinitionListBuilder.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.dl;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.PrintQuirkMode;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

public abstract class AbstractDefinitionListMacro extends LicenseMacro
{
  // ****************************** Constructors ******************************

  protected AbstractDefinitionListMacro(final CoreMacroServices core,
      final ProjectdocUser user,
      final ProjectdocDocumentService documentService,
      final SpaceAdminCenter spaceAdminCenter)
  {
    super(core);

    this.user = user;
    this.documentService = documentService;
    this.spaceAdminCenter = spaceAdminCenter;
  }

  // ****************************** Class Members *****************************

  public static final String DEFAULT_DL_CSS_CLASS = "simpleindent";
  /**
   * Parameter names for the CSS class of each term and each data item; an absent value leaves the
   * element without a class attribute, unless the chosen builder supplies its own default.
   */
  public static final String PARAM_DTCLASS = "dtclass";
  public static final String PARAM_DDCLASS = "ddclass";

  // ********************************* Fields *********************************

  protected final ProjectdocUser user;

  private final ProjectdocDocumentService documentService;

  private final SpaceAdminCenter spaceAdminCenter;

  // ****************************** Methods ***********************************

  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.BLOCK;
  }

  /**
   * Sets the class names and the escaping flag on the chosen builder type and builds it; the
   * returned ListBuilder already holds its opening tag.
   */
  protected ListBuilder createDefinitionListBuilder(
      final ProjectdocMacroContext macroContext, final boolean escapeHtml)
  {
    final ListBuilder.Builder builderBuilder = createBuilder(macroContext);

    builderBuilder.withDlclass(calcDlClass(macroContext));
    builderBuilder.withDtclass(macroContext.getParameter(PARAM_DTCLASS, null));
    builderBuilder.withDdclass(macroContext.getParameter(PARAM_DDCLASS, null));

    builderBuilder.withEscapeHtml(escapeHtml);

    final ListBuilder listBuilder = builderBuilder.build();
    return listBuilder;
  }

  private ListBuilder.Builder createBuilder(
      final ProjectdocMacroContext macroContext)
  {
    final String pretendedRole = macroContext.getProperty("pretend-being-a",
        null);
    // A list other than dl is used only when rendering for a printer whose quirk modes say
    // definition lists are unsupported; PREFER_CSS then selects the bullet list, and any other set
    // of modes selects the bold-term quirk list.
    if ("printer".equals(pretendedRole))
    {
      final List<String> quirkModes = macroContext.getPropertyAsList(
          PrintQuirkMode.PRINT_QUIRK_MODES, null);
      if (!PrintQuirkMode.supportsDefinitionLists(quirkModes))
      {
        if (quirkModes.contains(PrintQuirkMode.PREFER_CSS.getName()))
        {
          final BulletListBuilder.UlBuilder builderBuilder = new BulletListBuilder.UlBuilder();
          return builderBuilder;
        }

        final QuirkListBuilder.QuirkBuilder builderBuilder = new QuirkListBuilder.QuirkBuilder();
        return builderBuilder;
      }
    }

    final DefinitionListBuilder.DlBuilder builderBuilder = new DefinitionListBuilder.DlBuilder();

    return builderBuilder;
  }

  /**
   * A dlclass parameter other than the literal 'default' wins, so dlclass=wide gives 'wide'. When
   * it is absent or 'default', the 'dl-class' property is used, falling back to 'simpleindent'. An
   * empty result is later turned into no class attribute by ListBuilder.Builder.build.
   */
  protected String calcDlClass(final ProjectdocMacroContext macroContext)
  {
    final String paramValue = macroContext.getParameter("dlclass",
        "default");
    if (!"default".equals(paramValue))
    {
      return paramValue;
    }

    final String dlClass = macroContext.getProperty("dl-class",
        DEFAULT_DL_CSS_CLASS);
    return dlClass;
  }

  protected ProjectdocMacroContext createProjectdocMacroContext(
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext)
  {
    // The space console is resolved for the page being converted and goes into the context
    // together with the admin center.
    final SpaceAdminConsole console = spaceAdminCenter
        .ensureConsoleFor(conversionContext);

    final ProjectdocMacroContext.Builder builder = new ProjectdocMacroContext.Builder();
    builder.with(documentService).with(featuresService)
        .withParameters(parameters).withBody(body).with(conversionContext)
        .with(spaceAdminCenter, console);

    final ProjectdocMacroContext macroContext = builder.build();
    return macroContext;
  }
}
