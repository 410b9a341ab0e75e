package de.cytetix.projectdoc.atlassian.confluence.tools.phantom;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentCreator;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;

import javax.annotation.Nullable;

/**
 * Handles phantom references for a component.
 */
public final class PhantomReferenceHandler {
  // ---/ Members /----------------------------------------------------------
  /**
   * The access to the pages required to create phantom documents.
   */
  private final PageManager pageManager;

  // ---/ Constructors /-----------------------------------------------------
  /**
   * Creates a new processor to handle any phantom references.
   *
   * @param pageManager the access to the pages required to handle the page
   *          parent reference.
   */
  private PhantomReferenceHandler(final PageManager pageManager) {
    // Instances come only from the static factories, so each one is tied to a single page manager.
    this.pageManager = pageManager;
  }

  // ---/ Methods /----------------------------------------------------------
  /**
   * Handles a direct reference to a phantom document in the context of property
   * rendering. The handler checks if a page exists for the referenced title. If
   * a page is found no phantom is rendered. If now page can be found, the style
   * {@code "projectdoc-phantomlink"} is added.
   *
   * @param pageManager the access to the pages required to handle the page
   *          parent reference.
   * @param conversionContext the context of the rendering of a page.
   * @param reference the reference as read from the content.
   * @param referencedDocument the document that has identified by the reference
   *          read from the content.
   * @param propertyName the name of the property that is currently rendered.
   * @return the handler that registered the reference.
   */
  public static PhantomReferenceHandler renderDirectPhantomReference(
      final PageManager pageManager,
      final ConversionContext conversionContext,
      final PageReferenceTitle reference,
      final PropertiesDocument referencedDocument, final String propertyName) {
    // Creates a fresh handler for each call and registers the reference at once; the handler is
    // returned so callers can register more references with it.
    final PhantomReferenceHandler handler =
        new PhantomReferenceHandler(pageManager);
    handler.renderDirectPhantomReference(conversionContext, reference,
        referencedDocument, propertyName);
    return handler;
  }

  /**
   * Test hack.
   * <p>
   * Creates a handler for testing purposes that can handle phantom references.
   * </p>
   *
   * @param pageManager the manager to access pages.
   * @return a handler that can handle phantom references.
   */
  public static PhantomReferenceHandler renderDirectPhantomReference(
      final PageManager pageManager) {
    // Returns a handler with nothing registered; callers then invoke the instance methods
    // themselves.
    final PhantomReferenceHandler handler =
        new PhantomReferenceHandler(pageManager);
    return handler;
  }

  /**
   * Handles a direct reference to a phantom document in the context of property
   * rendering, registering the reference with an empty property name.
   *
   * @param conversionContext the context of the rendering of a page.
   * @param reference the reference as read from the content.
   * @param referencedDocument the document that has identified by the reference
   *          read from the content.
   */
  public void renderDirectPhantomReference(
      final ConversionContext conversionContext,
      final PageReferenceTitle reference,
      final PropertiesDocument referencedDocument) {
    // The empty property name makes the reference stand for the page as a whole rather than one of
    // its properties.
    renderDirectPhantomReference(conversionContext, reference,
        referencedDocument, "");
  }

  /**
   * Handles a direct reference to a phantom document in the context of property
   * rendering. The handler checks if a page exists for the referenced title. If
   * a page is found no phantom is rendered. If now page can be found, the style
   * {@code "projectdoc-phantomlink"} is added.
   * <p>
   * This method wraps or delegates the existing methods to use the more modern
   * Confluence document API to render phantoms and references.
   * </p>
   *
   * @param conversionContext the context of the rendering of a page.
   * @param reference the reference as read from the content.
   * @param referencedDocument the document that has identified by the reference
   *          read from the content.
   * @param propertyNames the name of the property that is currently rendered.
   */
  public void renderDirectPhantomReference(
      final ConversionContext conversionContext,
      final PageReferenceTitle reference,
      final PropertiesDocument referencedDocument,
      final String... propertyNames) {
    // A null properties document is passed on as null, so the target method builds the phantom
    // from the title reference instead.
    renderDirectPhantomReference(conversionContext, reference,
        (referencedDocument != null) ? referencedDocument
            .getConfluenceDocument() : null,
        propertyNames);
  }

  /**
   * Handles a direct reference to a phantom document in the context of property
   * rendering. The handler checks if a page exists for the referenced title. If
   * a page is found no phantom is rendered. If now page can be found, the style
   * {@code "projectdoc-phantomlink"} is added.
   *
   * @param conversionContext the context of the rendering of a page.
   * @param reference the reference as read from the content.
   * @param referencedDocument the document that has identified by the reference
   *          read from the content.
   */
  public void renderDirectPhantomReference(
      final ConversionContext conversionContext,
      final PageReferenceTitle reference,
      final ConfluenceDocument referencedDocument) {
    // Same as the other single-name variant: the empty name registers a reference to the page
    // itself.
    renderDirectPhantomReference(conversionContext, reference,
        referencedDocument, "");
  }

  /**
   * Handles a direct reference to a phantom document in the context of property
   * rendering. The handler checks if a page exists for the referenced title. If
   * a page is found no phantom is rendered. If now page can be found, the style
   * {@code "projectdoc-phantomlink"} is added.
   *
   * @param conversionContext the context of the rendering of a page.
   * @param reference the reference as read from the content.
   * @param referencedDocument the document that has identified by the reference
   *          read from the content.
   * @param propertyNames the name of the property that is currently rendered.
   */
  public void renderDirectPhantomReference(
      final ConversionContext conversionContext,
      @Nullable
      final PageReferenceTitle reference,
      @Nullable
      final ConfluenceDocument referencedDocument,
      final String... propertyNames) {
    ConfluenceDocument possiblyPhantom;
    // With no resolved document, a phantom is derived from the title reference, so a page that
    // does not exist yet is still recorded.
    if (referencedDocument == null) {
      final ConfluenceDocumentService creator =
          new ConfluenceDocumentCreator(pageManager);
      // The result may be null; in that case nothing is registered below.
      possiblyPhantom = creator.phantomFromPageReference(reference);
    } else {
      possiblyPhantom = referencedDocument;
    }

    if (possiblyPhantom != null) {
      // A null or empty name list falls back to one reference with the empty name, so at least one
      // reference is always added for a non-null document.
      if (propertyNames != null && propertyNames.length != 0) {
        for (final String propertyName : propertyNames) {
          // Adds one reference for each name, all to the same space key and title; duplicate names
          // are passed on unchanged.
          ReferenceUtils.handleReference(conversionContext, propertyName,
              possiblyPhantom.getSpaceKey(), possiblyPhantom.getDisplayTitle());
        }
      } else {
        ReferenceUtils.handleReference(conversionContext, "",
            possiblyPhantom.getSpaceKey(), possiblyPhantom.getDisplayTitle());
      }
    }
  }
}
