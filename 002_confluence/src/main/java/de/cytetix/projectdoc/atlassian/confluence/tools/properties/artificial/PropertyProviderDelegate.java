/*
 * Copies identifying values of a document's delegate into the document as artificial properties
 * and returns the delegate wrapped as a PropertiesDocument. The delegate's page is looked up
 * through the PageManager by the delegate's Confluence id. Name, doctype, is-a, is-of and
 * in-context are copied only when the delegate has a name property. Page reference, page link and
 * the re-rendering of delegate-controlled properties additionally require that page to exist.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.properties.artificial;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.CachedPropertiesLoadContext;

import javax.annotation.Nullable;

final class PropertyProviderDelegate extends AbstractPropertyProvider
{
  private final PageManager pageManager;

  PropertyProviderDelegate(final SettingsManager settingsManager, final PageManager pageManager)
  {
    super(settingsManager);
    this.pageManager = pageManager;
  }

  /**
   * Returns null when there is no delegate or its page cannot be found; otherwise returns the
   * delegate with its page, even if it has no name property and nothing was copied.
   */
  @Nullable
  PropertiesDocument provideDelegateProperties(
      final CachedPropertiesLoadContext loadContext,
      final ProjectdocDocument projectdocDocument,
      final ConversionContext conversionContext)
  {
    final ProjectdocDocument delegateDocument = projectdocDocument
        .getDelegate();

    final Page delegatePage;
    if (delegateDocument != null)
    {
      final long delegatePageId = delegateDocument
          .getConfluenceDocumentId();
      // May yield null, for instance for an id with no stored page, which later skips every
      // page-dependent step and the return of a PropertiesDocument.
      delegatePage = pageManager.getPage(delegatePageId);
    }
    else
    {
      delegatePage = null;
    }

    if (delegateDocument != null)
    {
      final String nameName = loadContext.getText("projectdoc.doctype.common.name");
      final DocumentProperty nameProperty = delegateDocument.getProperty(nameName);

      if (nameProperty != null)
      {
        final FragmentRenderer renderer = loadContext.getRenderer();
        // The name is rendered first because the normalized rendered value read next comes from
        // this render; that value is also the link text below.
        nameProperty.renderAndSet(conversionContext, renderer);

        final String delegateDocumentName = nameProperty
            .getNormalizedRenderedValue();
        final String delegateDocumentNameName = loadContext
            .getText("projectdoc.doctype.common.delegateDocument.name");
        projectdocDocument.putPlainArtificial(delegateDocumentNameName,
            delegateDocumentName);

        // Each call copies the delegate's property named by the first key into the document under
        // the name given by the second key.
        setArtificialProperty(loadContext, projectdocDocument, renderer,
            conversionContext, delegateDocument,
            "projectdoc.doctype.common.doctype",
            "projectdoc.doctype.common.delegateDocumentDoctype.name");
        setArtificialProperty(loadContext, projectdocDocument, renderer,
            conversionContext, delegateDocument,
            "projectdoc.doctype.common.is-a",
            "projectdoc.doctype.common.delegateDocumentIsA.name");
        setArtificialProperty(loadContext, projectdocDocument, renderer,
            conversionContext, delegateDocument,
            "projectdoc.doctype.common.is-of",
            "projectdoc.doctype.common.delegateDocumentIsOf.name");
        setArtificialProperty(loadContext, projectdocDocument, renderer,
            conversionContext, delegateDocument,
            "projectdoc.doctype.common.in-context",
            "projectdoc.doctype.common.delegateDocumentInContext.name");

        if (delegatePage != null)
        {
          // Example: space key "DOC" and title "Intro" give the reference "DOC.Intro".
          final String pageRef = delegatePage.getSpaceKey() + '.'
              + delegatePage.getTitle();
          final String delegateDocumentSpaceKeyName = loadContext
              .getText("projectdoc.doctype.common.delegateDocument.pageRef");
          projectdocDocument.putPlainArtificial(
              delegateDocumentSpaceKeyName, pageRef);
          final String htmlLink = createLink(delegateDocumentName,
              delegatePage);
          addArtificialHtmlDetail(loadContext.getI18n(), projectdocDocument,
              "projectdoc.doctype.common.delegateDocument.pageLink", htmlLink,
              delegateDocumentName);

          // Runs after all delegate values above are stored, so properties carrying the delegate
          // control are re-rendered with those values already in the document.
          for (final DocumentProperty property: projectdocDocument.getProperties())
          {
            if (property.hasControl("delegate"))
            {
              property.renderAndSet(conversionContext, loadContext.getRenderer());
            }
          }
        }

      }

      if (delegatePage != null)
      {
        final ConfluenceDocument delegateConfluenceDocument = new PageConfluenceDocument(
            delegatePage);
        return new PropertiesDocument(delegateConfluenceDocument, delegateDocument);
      }
    }

    return null;
  }
}
