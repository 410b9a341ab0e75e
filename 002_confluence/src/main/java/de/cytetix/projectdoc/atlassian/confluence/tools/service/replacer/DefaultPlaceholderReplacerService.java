/*
 * Turns placeholder text into replaced text by building a TemplatePlaceholderReplacer from a
 * ReplacerContext plus injected Confluence and projectdoc services. One PropertiesDocumentCreator
 * is built in the constructor and shared by every replacer this instance makes, while the path
 * context, i18n bean and properties adapter are built fresh for each replacer. runReplacements
 * builds a replacer, runs it once on the input and returns the resulting where-clause text.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.service.replacer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.MetricsWorkaround;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.ParseConfig;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Collection;
import java.util.Collections;

/**
 * The default implementation of the placeholder replacer service.
 */
public class DefaultPlaceholderReplacerService
    implements PlaceholderReplacerService
{
  // ********************************* Fields *********************************

  private final BootstrapManager bootstrapManager;

  /**
   * Built once from the injected services and reused across all replacers, unlike the per-call
   * creators of DefaultDocumentCreatorService.
   */
  private final PropertiesDocumentCreator creator;

  private final ProjectdocDocumentService projectdocDocumentService;

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final MetricsWorkaround xhtmlContentNoMetrics;

  private final ProjectdocUser user;

  // ***************************** Initialization *****************************

  public DefaultPlaceholderReplacerService(
      final BootstrapManager bootstrapManager,
      final ProjectdocDocumentService projectdocDocumentService,
      final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager,
      final PageManager pageManager,
      final MetricsWorkaround xhtmlContentNoMetrics,
      final ProjectdocUser user,
      final I18nService i18nService,
      final AttachmentManager attachmentManager)
  {
    this.bootstrapManager = bootstrapManager;
    // The i18n service and attachment manager are used only here, to build the creator, and are
    // not kept as fields.
    this.creator =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager, xhtmlContentNoMetrics,
            projectdocDocumentService);
    this.projectdocDocumentService = projectdocDocumentService;
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.xhtmlContentNoMetrics = xhtmlContentNoMetrics;
    this.user = user;
  }

  // ********************************* Methods ********************************

  @Override
  public String runReplacements(final ReplacerContext context,
      final String input)
  {
    // A new replacer is built per call; only the shared creator and the injected services are
    // reused between calls.
    final TemplatePlaceholderReplacer replacer = createReplacer(context);
    final WhereConstraint replacedContent = replacer.execute(input, true);
    // The replaced text is carried as the where clause of the returned constraint and is extracted
    // here.
    return replacedContent.getWhereClause();
  }

  @Override
  public TemplatePlaceholderReplacer createReplacer(
      final ReplacerContext context)
  {
    final Collection<String> lowerCaseProperties = Collections.emptySet();
    final SelectedPropertyPath.PathContext pathContext = new SelectedPropertyPath.PathContext(
        projectdocDocumentService, xhtmlContentNoMetrics, creator,
        spaceAdminCenter, spaceManager, pageManager);
    // The conversion context is taken from the macro context even when space properties are off.
    final ConversionContext conversionContext = context.getConversionContext();
    final boolean applySpaceProperties = context.isApplySpaceProperties();
    final ProjectdocMacroContext macroContext = context.getMacroContext();
    final ParseConfig parseConfig = context.getParseConfig();

    // A fresh I18NBean is created from the current user for each replacer.
    final I18NBean i18n = user.createI18n();
    // The apply-space-properties flag picks two arguments: a macro parameter of false yields null
    // for both the adapter's console and the replacer's macro context, while the default true
    // passes the macro context and its console. The conversion context and properties document are
    // passed in either case.
    final TemplatePlaceholderReplacer replacer =
        new TemplatePlaceholderReplacer(bootstrapManager, i18n,
            conversionContext,
            creator,
            new TemplatePropertiesAdapter(pathContext,
                applySpaceProperties ? macroContext.getConsole() : null,
                conversionContext, context.getPropertiesDocument()),
            lowerCaseProperties, applySpaceProperties ? macroContext : null,
            parseConfig);
    return replacer;
  }

}
