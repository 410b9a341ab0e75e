/*
 * Base for macros that render against a projectdoc document. The constructor pulls all
 * collaborators from CoreMacroServices and forwards the license manager and application properties
 * to the base class. On each licensed run, licensedExecute builds a ProjectdocMacroContext. It
 * holds the store service, features, parameters, body, conversion context, properties document
 * creator and space admin console, plus the page's rendering document when one can be loaded. The
 * method then optionally fetches a preview document and passes everything to the subclass's
 * execute.
 */
package de.cytetix.projectdoc.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentWithProperties;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.PropertiesDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocPropertiesDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nUserBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.DocumentPreviewService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.ProjectdocConversionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import javax.annotation.Nullable;

public abstract class ProjectdocMacro extends ProjectdocBaseMacro {
  // ---[ Fields ]--------------------------------------------------------------------------------

  private final ProjectdocUser user;

  /**
   * Source of the space admin center, features service and creator service used on each run.
   */
  private final CoreMacroServices services;
  /**
   * Exposed to subclasses through documentService(); not used by this class itself.
   */
  private final ProjectdocPropertiesDocumentService documentService;

  private final ProjectdocDocumentService projectdocDocumentManager;
  /**
   * Created once by the store service in the constructor and used to find the Confluence document
   * for each conversion context.
   */
  private final ConfluenceDocumentService confluenceDocumentCreator;
  /**
   * Built once and shared: it goes into every macro context and is returned by
   * propertiesDocumentService().
   */
  private final PropertiesDocumentCreator propertiesDocumentCreator;
  /**
   * Supplies the currentDocument passed to execute when renderCurrentDocument returns true.
   */
  private final DocumentPreviewService documentPreviewService;

  // ---[ Methods ]-------------------------------------------------------------------------------

  protected ProjectdocMacro(final ProjectdocUser user,
      final CoreMacroServices services) {
    // The base class needs these first so it can run the license check and set the application
    // version.
    super(services.getLicenseManager(), services.getApplicationProperties());

    this.user = user;
    this.services = services;
    this.documentService = services.getProjectdocPropertiesDocumentService();

    this.projectdocDocumentManager = services.getStoreService();
    // Depends on projectdocDocumentManager, so it must be assigned after it.
    this.confluenceDocumentCreator =
        projectdocDocumentManager.createConfluenceDocumentCreator();
    // Constructed with the same store service as projectdocDocumentManager, so both read documents
    // through one store.
    this.propertiesDocumentCreator = new PropertiesDocumentCreator(
        services.getSpaceAdminCenter(), services.getSpaceManager(), user,
        services.getI18nService(), services.getPageManager(),
        services.getAttachmentManager(), services.getXhtmlContentService(),
        services.getStoreService());

    documentPreviewService = services.getDocumentPreviewService();
  }

  protected ProjectdocPropertiesDocumentService documentService() {
    return documentService;
  }

  protected ProjectdocDocumentService projectdocDocumentManager() {
    return projectdocDocumentManager;
  }

  /**
   * Returns the creator obtained from the store service, typed as ConfluenceDocumentService.
   */
  protected ConfluenceDocumentService confluenceDocumentService() {
    return confluenceDocumentCreator;
  }

  /**
   * Returns the same instance that is placed into each macro context.
   */
  protected PropertiesDocumentService propertiesDocumentService() {
    return propertiesDocumentCreator;
  }

  /**
   * Create a macro context with all properties from
   * {@link #createMacroContext(com.atlassian.confluence.util.i18n.I18NBean, java.util.Map, String, com.atlassian.confluence.content.render.xhtml.ConversionContext)}
   * and the current document for rendering and pass it to the actual macro
   * implementation by calling
   * {@link #execute(ProjectdocUser, ProjectdocMacroContext, RenderingPropertiesDocument)}
   * .
   */
  @Override
  protected String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException {
    // A new i18n bean is built for this macro's user on each run and is used when rendering the
    // current document.
    final I18NBean i18n = new I18nUserBean(user);
    final ProjectdocMacroContext macroContext =
        createMacroContext(i18n, parameters, body, conversionContext);

    // Only used for the preview lookup below.
    final ProjectdocConversionContext conversionContextView =
        macroContext.createConversionContextView();

    // The preview document is fetched separately from the document placed in the macro context;
    // subclasses that return false from renderCurrentDocument skip the lookup and receive null.
    final RenderingPropertiesDocument currentDocument =
        renderCurrentDocument()
            ? documentPreviewService.providePreviewDocument(
                conversionContextView)
            : null;
    return execute(user, macroContext, currentDocument);
  }

  /**
   * @return true if {@link #execute(ProjectdocUser, ProjectdocMacroContext, RenderingPropertiesDocument)}
   *         shall be called with the <code>currentDocument</code> property; or
   *         false the currentDocument is set to null. The default
   *         implementation returns true. So unless classes overwrite this
   *         method, the currentDocument is provided.
   */
  protected boolean renderCurrentDocument() {
    return true;
  }

  private ProjectdocMacroContext createMacroContext(final I18NBean i18n,
      final Map<String, String> parameters, final String body,
      final ConversionContext conversionContext) {
    final ProjectdocMacroContext.Builder builder =
        new ProjectdocMacroContext.Builder();
    builder.with(projectdocDocumentManager).with(services.getFeaturesService())
        .withParameters(parameters).withBody(body).with(conversionContext)
        .with(propertiesDocumentCreator);
    // The space console and the document are added after the basic values; provideDocument may add
    // nothing, so a built context can lack a document.
    provideSpaceConsole(conversionContext, builder);
    provideDocument(i18n, conversionContext, builder);

    return builder.build();
  }

  private void provideSpaceConsole(final ConversionContext conversionContext,
      final ProjectdocMacroContext.Builder builder) {
    final SpaceAdminCenter spaceAdminCenter =
        services.getSpaceAdminCenter();
    // The console obtained for this conversion context is registered together with its admin
    // center.
    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);
    builder.with(spaceAdminCenter, console);
  }

  private void provideDocument(final I18NBean i18n,
      final ConversionContext conversionContext,
      final ProjectdocMacroContext.Builder builder) {
    final ConfluenceDocument confluenceDocument =
        confluenceDocumentCreator.createConfluenceDocument(conversionContext);
    // If there is no Confluence document, or the store returns no projectdoc document for it, the
    // builder is left without a document and no error is raised.
    if (confluenceDocument != null) {
      // Created from the conversion context and passed to the store lookup.
      final PropertiesLoadContext loadContext =
          PropertiesLoadContext.createWithContext(conversionContext);
      final SpaceAdminCenter spaceAdminCenter =
          services.getSpaceAdminCenter();
      final ProjectdocDocument projectdocDocument =
          projectdocDocumentManager.getDocumentFor(spaceAdminCenter,
              confluenceDocument, loadContext);
      if (projectdocDocument != null) {
        // Combines the Confluence-side and projectdoc-side views of the page before wrapping it
        // for rendering.
        final PropertiesDocument propertiesDocument =
            new PropertiesDocument(confluenceDocument, projectdocDocument);

        final FragmentRenderer renderer =
            services.getCreatorService();
        final RenderingPropertiesDocument renderingPropertiesDocument =
            RenderingPropertiesDocument.create(spaceAdminCenter, i18n,
                propertiesDocument, conversionContext, renderer,
                projectdocDocumentManager);
        // The cast selects the builder's with overload that takes a DocumentWithProperties.
        builder.with((DocumentWithProperties) renderingPropertiesDocument);
      }
    }
  }

  /**
   * Should be implemented to handle the final rendering of the macro. This
   * method is only called if the Confluence instance is licensed.
   *
   * @param user
   *          the user to use for rendering.
   * @param context
   *          the macro context.
   * @param currentDocument
   *          the document currently rendered to check if it is up-to-date and
   *          to display warnings is necessary, or null if
   *          {@link #renderCurrentDocument()} returned false.
   * @return the HTML to render.
   */
  protected abstract String execute(final ProjectdocUser user,
      final ProjectdocMacroContext context,
      @Nullable final RenderingPropertiesDocument currentDocument);
}
