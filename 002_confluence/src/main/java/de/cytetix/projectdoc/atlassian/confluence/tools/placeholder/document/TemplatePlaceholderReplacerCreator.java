/*
 * Builds TemplatePlaceholderReplacer instances for a conversion context from injected Confluence
 * and projectdoc services. The one-argument method obtains the space admin console for the
 * context. The two-argument method adds an I18NBean from the user. The three-argument method does
 * the work: it creates a new PropertiesDocumentCreator per call and fetches the context's document
 * with it. It then wraps the document, console and a path context in a TemplatePropertiesAdapter,
 * and passes the creator as the replacer's renderer.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nService;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

/**
 * A component to create instances of {@link TemplatePlaceholderReplacer}.
 */
public class TemplatePlaceholderReplacerCreator implements
    TemplatePlaceholderReplacerCreatorService
{
  private final BootstrapManager bootstrapManager;
  private final XhtmlContentHandler xhtmlContent;
  private final ProjectdocUser user;
  private final I18nService i18nService;
  private final SpaceAdminCenter spaceAdminCenter;
  private final SpaceManager spaceManager;
  private final PageManager pageManager;
  private final AttachmentManager attachmentManager;
  private final ProjectdocDocumentService projectdocDocumentService;

  public TemplatePlaceholderReplacerCreator(
      final BootstrapManager bootstrapManager,
      final XhtmlContentHandler xhtmlContent,
      final ProjectdocUser user,
      final I18nService i18nService,
      final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager,
      final PageManager pageManager,
      final AttachmentManager attachmentManager,
      final ProjectdocDocumentService projectdocDocumentService)
  {
    this.bootstrapManager = bootstrapManager;
    this.xhtmlContent = xhtmlContent;
    this.user = user;
    this.i18nService = i18nService;
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.attachmentManager = attachmentManager;
    this.projectdocDocumentService = projectdocDocumentService;
  }

  @Override
  public TemplatePlaceholderReplacer createTemplateReplacer(
      final ConversionContext conversionContext)
  {
    // Obtains the console through ensureConsoleFor, then continues as the two-argument form.
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);

    return createTemplateReplacer(conversionContext, console);
  }

  @Override
  public TemplatePlaceholderReplacer createTemplateReplacer(
      final ConversionContext conversionContext, final SpaceAdminConsole console)
  {
    // A new I18NBean is created from the injected ProjectdocUser on each call.
    return createTemplateReplacer(conversionContext, console, user.createI18n());
  }

  @Override
  public TemplatePlaceholderReplacer createTemplateReplacer(
      final ConversionContext conversionContext, final SpaceAdminConsole console,
      final I18NBean i18n)
  {
    // One creator instance per call serves three roles: it fetches the document, it backs path
    // resolution through PathContext, and it renders fragments as the replacer's FragmentRenderer.
    final PropertiesDocumentCreator creator = new PropertiesDocumentCreator(
        spaceAdminCenter, spaceManager, user,
        i18nService, pageManager, attachmentManager, xhtmlContent, projectdocDocumentService);
    final PropertiesDocument document = creator.fetchDocument(conversionContext);
    final SelectedPropertyPath.PathContext pathContext = new SelectedPropertyPath.PathContext(projectdocDocumentService, xhtmlContent, creator, spaceAdminCenter, spaceManager,
        pageManager);

    final TemplatePropertiesAdapter adapter =
        new TemplatePropertiesAdapter(pathContext, console, conversionContext, document);
    // Uses the five-argument constructor, so the replacer has no lowercase properties, no macro
    // context and ParseConfig.DEFAULT.
    final TemplatePlaceholderReplacer replacer =
        new TemplatePlaceholderReplacer(bootstrapManager, i18n, conversionContext, creator,
            adapter);

    return replacer;
  }
}
