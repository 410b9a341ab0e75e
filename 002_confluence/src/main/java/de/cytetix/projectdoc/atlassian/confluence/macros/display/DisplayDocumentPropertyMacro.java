/*
 * Displays one named property taken from one or more other pages. When the documents parameter
 * lists pages, each one is resolved on its own copied conversion context. Its properties document
 * is loaded subject to a view-permission check, rendered through the inherited createContent, and
 * added to a JSoupListMerger. The merged output is wrapped in a div when any rendered property is
 * a block value. Without a documents parameter, a single document is resolved with the caller's
 * context and its rendering is returned as is. When nothing renders, defaultNotSet is returned.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupListMerger;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyValueUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Returns the value of a document property retrieved from another Confluence
 * page.
 */
public class DisplayDocumentPropertyMacro
    extends AbstractDisplayDocumentPropertyMacro
{
  // ********************************plumbing*********************************

  public DisplayDocumentPropertyMacro(final CoreMacroServices core,
      final ProjectdocUser user,
      final BootstrapManager bootstrapManager)
  {
    super(core, user, bootstrapManager);
  }

  // ********************************Methods**********************************

  /**
   * {@inheritDoc}
   */
  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body,
      final ConversionContext conversionContext)
      throws MacroExecutionException
  {
    final String[] documents = getDocuments(parameters);
    final I18NBean i18n = user.createI18n();
    final String propertyName = calcPropertyName(i18n, parameters);
    final String defaultNotSet = getDefaultNotSet(parameters);

    // Without a property name there is nothing to look up, so the default is returned before any
    // document is resolved.
    if (StringUtils.isEmpty(propertyName))
    {
      return defaultNotSet;
    }

    // Becomes true once any contributing property is a block value. It is only checked after the
    // loop, to decide on the div wrapper.
    boolean hasRegisteredBlockContent = false;
    if (documents != null && documents.length > 0)
    {
      final CopyConversionContextHelper copier =
          CopyConversionContextHelper.createFromContext(conversionContext);
      final SpaceAdminConsole console =
          spaceAdminCenter.ensureConsoleFor(conversionContext);
      final JSoupListMerger.ListMode listRenderMode =
          getListRenderMode(parameters);
      final JSoupListMerger merger = JSoupListMerger.create(listRenderMode);
      for (final String document : documents)
      {
        // Each document gets its own copy of the caller's context, so the property set below and
        // the document context made from the copy do not carry over to other documents or to the
        // caller.
        final ConversionContext copyContext = copier.create();
        // This flag is set to "false" only on the per-document copy before rendering.
        copyContext.setProperty(
            "de.cytetix.projectdoc.render-list-as-comma-separated-values",
            "false");

        final ConfluenceDocument confluenceDocument =
            createConfluenceDocument(i18n, body, copyContext, propertyName,
                document);
        if (confluenceDocument != null)
        {
          final ConversionContext documentConversionContext =
              confluenceDocument.createContext(copyContext);
          final PropertiesDocument propertiesDocument =
              extractDocument(documentConversionContext, confluenceDocument);
          if (propertiesDocument != null)
          {
            final String link =
                renderDocument(console, i18n, parameters,
                    documentConversionContext, propertyName, propertiesDocument);

            // A null rendering is skipped, so the merger holds only documents that produced
            // output.
            if (link != null)
            {
              merger.add(link);

              final DocumentProperty property =
                  propertiesDocument.getProperty(propertyName);
              if (property != null)
              {
                hasRegisteredBlockContent = hasRegisteredBlockContent
                    || PropertyValueUtils.isBlock(property);
              }
            }
          }
        }
      }
      // If no document produced output, execution falls through to defaultNotSet.
      if (!merger.isEmpty())
      {
        final String contentString = merger.render(listRenderMode);
        if (hasRegisteredBlockContent)
        {
          return "<div>" + contentString + "</div>";
        }
        return contentString;
      }
    }
    else
    {
      // With no documents parameter, a null reference is passed. If resolution fails,
      // createConfluenceDocument then skips building a page reference.
      final String document = null;
      final ConfluenceDocument confluenceDocument = createConfluenceDocument(i18n,
          body, conversionContext, propertyName, document);
      if (confluenceDocument != null)
      {
        final ConversionContext documentConversionContext =
            confluenceDocument.createContext(conversionContext);
        final PropertiesDocument propertiesDocument =
            extractDocument(documentConversionContext, confluenceDocument);
        if (propertiesDocument != null)
        {
          final SpaceAdminConsole console =
              spaceAdminCenter.ensureConsoleFor(conversionContext);
          final String link =
              renderDocument(console, i18n, parameters, documentConversionContext,
                  propertyName, propertiesDocument);
          if (link != null)
          {
            return link;
          }
        }
      }
    }
    return defaultNotSet;
  }

  @Nullable
  private PropertiesDocument extractDocument(
      final ConversionContext conversionContext,
      final ConfluenceDocument confluenceDocument)
  {
    final PropertiesLoadContext loadContext =
        PropertiesLoadContext.createWithContext(conversionContext);
    final PropertiesDocument propertiesDocument =
        creator.fetchDocument(confluenceDocument, loadContext);
    if (propertiesDocument == null)
    {
      return null;
    }

    // A document the user cannot view is dropped, except in a Lucene runtime context or an
    // administration context, where the permission check does not apply.
    if (!user.hasPermissionsToView(propertiesDocument) && !TransclusionMode
        .isLuceneRuntimeContext(conversionContext) && !AdministrationMode
        .isAdministrationContext(conversionContext))
    {
      return null;
    }
    return propertiesDocument;
  }

  @Nullable
  private ConfluenceDocument createConfluenceDocument(final I18NBean i18n,
      final String body, final ConversionContext conversionContext,
      final String propertyName, @Nullable final String document)
  {
    // When the shared creator cannot resolve the document, a separate ConfluenceDocumentCreator is
    // built only to form a page reference from the current space key and the given name. This lets
    // handleReference still receive a space key and title. The method then returns null either
    // way.
    final ConfluenceDocument confluenceDocument =
        this.creator.createConfluenceDocument(conversionContext, body, document);
    if (confluenceDocument == null)
    {
      final ConfluenceDocumentService creator =
          new ConfluenceDocumentCreator(pageManager);
      if (document != null)
      {
        final PageReferenceTitle reference = creator
            .createPageReference(conversionContext.getSpaceKey(),
                document);
        if (reference != null)
        {
          handleReference(i18n, conversionContext, propertyName,
              reference.getSpaceKey(),
              reference.getPageTitle(spaceManager));
        }
      }
      return null;
    }
    else
    {
      handleReference(i18n, conversionContext, propertyName,
          confluenceDocument.getSpaceKey(),
          confluenceDocument.getDisplayTitle());
    }
    return confluenceDocument;
  }

  @Nullable
  private String renderDocument(final SpaceAdminConsole console,
      final I18NBean i18n, final Map<String, String> parameters,
      final ConversionContext conversionContext,
      final String propertyName, final PropertiesDocument propertiesDocument)
  {
    try
    {
      // The default is set to null here. Both callers treat a null result as nothing rendered and
      // fall back to their own defaultNotSet.
      final DisplayConfig config = DisplayConfig.Builder
          .a(console, i18n, parameters)
          .withPropertyName(propertyName)
          .withDefaultNotSet(null).build();
      return createContent(conversionContext, propertiesDocument, config);
    }
    catch (final PropertyPathRecursionException e)
    {
      // A recursive property path is turned into rendered error content instead of being thrown.
      // In the multi-document loop this content is added to the merger like any other result.
      return PropertyPathTracker.renderRecursivePropertyReferencesErrorPage(
          bootstrapManager, pageManager, i18n, e,
          "displayDocumentProperty");
    }
  }
}
