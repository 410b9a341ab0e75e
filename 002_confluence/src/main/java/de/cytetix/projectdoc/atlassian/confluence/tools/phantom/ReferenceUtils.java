package de.cytetix.projectdoc.atlassian.confluence.tools.phantom;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyRef;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentPropertyRefMap;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.util.LoggingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for references between pages provided by Cytetix macros.
 *
 */
public final class ReferenceUtils {
  private static final Logger LOG = LoggerFactory.getLogger(ReferenceUtils.class);

  // ---/ Constructors /-----------------------------------------------------
  /**
   * Utility class pattern.
   */
  private ReferenceUtils() {
    // nothing to do.
  }

  // ---/ Methods /----------------------------------------------------------
  /**
   * Adds reference for the referencing page to the context.
   *
   * All elements with the given property name without a page title will
   * reference the document rendered in the context.
   *
   * @param i18n the factory to create localized texts.
   * @param conversionContext the data store for the references.
   * @param spaceKey the referenced page's key of the space it belongs to.
   * @param pageTitle the title of the referenced page.
   */
  public static void handleReferencingReference(final I18NBean i18n,
      final ConversionContext conversionContext, final String spaceKey,
      final String pageTitle) {
    // The property names are localized labels, so the reference keys match the labels rendered for
    // the page.
    final String titleName =
        i18n.getText("projectdoc.doctype.common.title");
    handleReference(conversionContext, titleName, spaceKey, pageTitle);

    final String spaceKeyName =
        i18n.getText("projectdoc.doctype.common.spaceKey");
    handleReference(conversionContext, spaceKeyName, spaceKey, pageTitle);
  }

  /**
   * Adds reference to the context.
   *
   * @param conversionContext the data store for the references.
   * @param propertyName the name of the property to reference.
   * @param doc the document being referenced.
   */
  public static void handleReference(
      final ConversionContext conversionContext, final String propertyName,
      final PropertiesDocument doc) {
    // No null check is made on the document here, so the caller must pass one.
    handleReference(conversionContext, propertyName, doc.getSpaceKey(),
        doc.getDisplayTitle());
  }

  /**
   * Adds reference to the context.
   *
   * @param conversionContext the data store for the references.
   * @param propertyName the name of the property to reference.
   * @param spaceKey the page's key of the space it belongs to.
   * @param pageTitle the title of the referenced page.
   */
  public static void handleReference(
      final ConversionContext conversionContext, final String propertyName,
      @Nullable
      final String spaceKey, final String pageTitle) {
    final String currentSpaceKey;
    // A blank space key falls back to the space of the page being rendered; the debug message
    // below records that this happened.
    if (StringUtils.isBlank(spaceKey)) {
      currentSpaceKey = conversionContext.getSpaceKey();
      if (LOG.isDebugEnabled()) {
        // The builder is only built when debug is on; the warning inside is reached only on that
        // path as well.
        final StringBuilder buffer = new StringBuilder(8092);
        buffer.append("Space key for page '").append(pageTitle)
            .append("' is blank! Cannot handle reference to property '")
            .append(propertyName);
        // If the context has no space key either, the reference cannot be recovered and is dropped
        // later, which is why the message is raised to a warning.
        final boolean cannotHeal = StringUtils.isBlank(currentSpaceKey);
        if (cannotHeal) {
          buffer.append("'.");
        } else {
          buffer.append("' without using '").append(currentSpaceKey)
              .append("' from conversion context.");
        }
        final StringBuilder trace = LoggingUtils.getCytetixStackTrace();
        buffer.append(trace.toString());
        if (cannotHeal) {
          if (LOG.isWarnEnabled()) {
            LOG.warn(buffer.toString());
          }
        } else {
          LOG.debug(buffer.toString());
        }
      }
    } else {
      currentSpaceKey = spaceKey;
    }
    // A reference with no space key is never stored, since the key is part of its identity.
    if (StringUtils.isNotBlank(currentSpaceKey)) {
      @SuppressWarnings("unchecked")
      final Set<DocumentPropertyRef> refs =
          (Set<DocumentPropertyRef>) conversionContext
              .getProperty("DocumentPropertyRefs");
      // The reference set is present only when the render collects references; otherwise this
      // method does nothing.
      if (refs != null) {
        final DocumentPropertyRef ref =
            new DocumentPropertyRef(currentSpaceKey, pageTitle, propertyName,
                null);
        refs.add(ref);
      }
    }
  }

  /**
   * Adds reference for the referencing page to the context.
   *
   * @param conversionContext the data store for the references.
   * @param propertyName the name of the property to reference.
   * @param parentDocument the parent of the document that has this macro
   *          embedded.
   */
  public static void handleParentNameReferences(
      final ConversionContext conversionContext, final String propertyName,
      final PropertiesDocument parentDocument) {
    // Wraps the single parent so the list-based logic below is reused; capacity 1 fits exactly
    // that entry.
    final List<ProjectdocPropertiesDocumentFacade> docs =
        new ArrayList<ProjectdocPropertiesDocumentFacade>(1);
    docs.add(parentDocument);
    handlePropertyReferences(conversionContext, propertyName, docs);
  }

  /**
   * Adds reference for the referencing pages to the context.
   *
   * @param conversionContext the data store for the references.
   * @param propertyName the name of the property to reference.
   * @param result the pages referenced in this macro.
   */
  public static void handlePropertyReferences(
      final ConversionContext conversionContext, final String propertyName,
      final List<ProjectdocPropertiesDocumentFacade> result) {
    // An empty result leaves the context untouched.
    if (result.isEmpty()) {
      return;
    }

    final DocumentPropertyRefMap propertyRefs =
        (DocumentPropertyRefMap) conversionContext
            .getProperty(DocumentPropertyRefMap.KEY);

    @SuppressWarnings("unchecked")
    final Set<DocumentPropertyRef> refs =
        (Set<DocumentPropertyRef>) conversionContext
            .getProperty("DocumentPropertyRefs");

    // Both stores must exist; if only one is present, nothing is recorded in either.
    if (propertyRefs != null && refs != null) {
      for (final ProjectdocPropertiesDocumentFacade doc : result) {
        // The ancestor type names value is kept with the reference in the map; a missing property
        // is stored as null.
        final DocumentProperty p = doc.getProperty("AncestorTypeNames");
        final String propertyValue =
            (p != null) ? p.getOriginalValue() : null;

        propertyRefs.add(new DocumentPropertyRef(doc.getSpaceKey(), doc
            .getDisplayTitle(), propertyName, propertyValue));

        // The same reference is also put in the plain set without a value, so both collections
        // stay in step.
        refs.add(new DocumentPropertyRef(doc.getSpaceKey(), doc
            .getDisplayTitle(), propertyName, null));
      }
    }
  }

  /**
   * Indicates whether property references are requires and caching of rendered
   * content.
   *
   * @param conversionContext the context of the rendering of a page.
   * @return {@code true} if property references are requires and caching of
   *         rendered content is performed.
   */
  public static boolean hasRefsInContext(
      final ConversionContext conversionContext) {
    final DocumentPropertyRefMap propertyRefs =
        (DocumentPropertyRefMap) conversionContext
            .getProperty(DocumentPropertyRefMap.KEY);

    // The map's presence alone is the signal that references are being tracked and rendered
    // content is cached.
    return propertyRefs != null;
  }

  /**
   * Adds reference to the context.
   *
   * @param conversionContext the data store for the references.
   * @param propertyName the name of the property to reference.
   * @param page the page being referenced.
   */
  public static void handleReference(
      final ConversionContext conversionContext, final String propertyName,
      final Page page) {
    handleReference(conversionContext, propertyName, page.getSpaceKey(),
        page.getDisplayTitle());
  }

  /**
   * Adds the properties {@code title} and {@code spaceKey} as references to the
   * given page.
   *
   * @param i18n the factory to create localized texts.
   * @param conversionContext the context of the rendering of a page.
   * @param page the page being referenced.
   */
  public static void standardDocumentReferences(final I18NBean i18n,
      final ConversionContext conversionContext, final Page page) {
    // Uses the raw title rather than the display title, unlike the other page overload.
    standardDocumentReferences(i18n, conversionContext, page.getSpaceKey(),
        page.getTitle());
  }

  /**
   * Adds the properties {@code title} and {@code spaceKey} as references to the
   * given page.
   *
   * @param conversionContext the context of the rendering of a page.
   * @param i18n the factory to create localized texts.
   * @param spaceKey the key of the space the target page belongs to.
   * @param pageTitle the reference title to a page.
   */
  public static void standardDocumentReferences(final I18NBean i18n,
      final ConversionContext conversionContext, final String spaceKey,
      final String pageTitle) {
    final String titleName =
        i18n.getText("projectdoc.doctype.common.title");
    // Registers two references to the same page, one under the localized title name and one under
    // the localized space key name.
    handleReference(conversionContext, titleName, spaceKey, pageTitle);

    final String spaceKeyName =
        i18n.getText("projectdoc.doctype.common.spaceKey");
    handleReference(conversionContext, spaceKeyName, spaceKey, pageTitle);
  }
}
