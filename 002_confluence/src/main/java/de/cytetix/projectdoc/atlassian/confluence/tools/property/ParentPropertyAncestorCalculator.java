/*
 * Computes the chain of ancestor documents reached through the localized "parent" property and
 * records it on the start document. Starting from the document's page, each step renders the
 * parent property, resolves it to a page, loads that page as a projectdoc document and renders its
 * name and parent properties. Ancestor page ids and rendered names are collected in two lists,
 * then joined into the artificial properties "AncestorTypeIds" and "AncestorTypeNames". The lists
 * are instance state and are never cleared, so each instance accumulates the results of every
 * apply call made on it.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.property;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.LinkUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReference;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.CachedPropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ParentPropertyAncestorCalculator {
  // --- members --------------------------------------------------------------

  private final SpaceAdminCenter spaceAdminCenter;

  private final SpaceManager spaceManager;

  private final PageManager pageManager;

  private final ProjectdocDocumentService documentService;

  private final String nameName;

  private final String parentName;

  private final CachedPropertiesLoadContext loadContext;

  private final FragmentRenderer renderer;

  /**
   * Filled by prepending, so the ancestor found last, the top of the chain, comes first; entries
   * are added to both lists together, keeping ids and names aligned.
   */
  private final List<String> parentsOfSameTypeIds = new LinkedList<String>();

  private final List<String> parentsOfSameTypeNames = new LinkedList<String>();

  // --- constructor ----------------------------------------------------------

  public ParentPropertyAncestorCalculator(
      final SpaceAdminCenter spaceAdminCenter, final SpaceManager spaceManager,
      final PageManager pageManager,
      final ProjectdocDocumentService documentService, final I18NBean i18n,
      final CachedPropertiesLoadContext loadContext) {
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.documentService = documentService;
    this.nameName = i18n.getText("projectdoc.doctype.common.name");
    this.parentName = i18n.getText("projectdoc.doctype.common.parent");
    this.loadContext = loadContext;
    this.renderer = loadContext.getRenderer();
  }

  // --- business -------------------------------------------------------------

  public void apply(final boolean hasAncestorNamesProperty,
      final boolean hasAncestorIdsProperty, final ProjectdocDocument document) {
    // Nothing to compute when both target properties already exist on the document.
    if (hasAncestorNamesProperty && hasAncestorIdsProperty) {
      return;
    }

    final long pageId = document.getConfluenceDocumentId();
    final Page page = pageManager.getPage(pageId);
    // The start document is passed with a null page id, so its own name is rendered but not
    // recorded as an ancestor.
    DocumentProperty parentProperty =
        applyAndCalcParentProperty(document, null, page);
    if (parentProperty != null) {
      String parentValue = parentProperty.getNormalizedRenderedValue();

      while (StringUtils.isNotBlank(parentValue)) {
        // The walk stops at a blank parent value or when the reference, the page or the document
        // cannot be resolved, keeping the ancestors collected so far.
        final PageReference reference =
            LinkUtils.calcPageReference(page, parentProperty);
        if (reference == null) {
          break;
        }
        final Page parentPage = reference.getPage(spaceManager, pageManager);
        if (parentPage == null) {
          break;
        }

        final ConfluenceDocument confluenceDocument =
            new PageConfluenceDocument(parentPage);
        final ProjectdocDocument currentDocument =
            documentService.getDocumentFor(spaceAdminCenter,
                confluenceDocument, loadContext.toLoadContext());
        if (currentDocument == null) {
          break;
        }

        // The parent's own parent property drives the next iteration; null ends the walk.
        parentProperty = applyAndCalcParentProperty(currentDocument,
            parentPage.getId(), parentPage);
        parentValue = parentProperty != null
            ? parentProperty.getNormalizedRenderedValue()
            : null;
      }
    }

    // Each property is written only when the document lacks it, so an existing value is never
    // overwritten.
    if (!hasAncestorIdsProperty) {
      final String ancestorTypeIds = toString(parentsOfSameTypeIds);
      document.putPlainReferenceArtificial("AncestorTypeIds", ancestorTypeIds);
    }
    if (!hasAncestorNamesProperty) {
      final String ancestorTypeNames = toString(parentsOfSameTypeNames);
      // The names are stored HTML-encoded alongside the plain joined string.
      document.putPlainReferenceArtificial("AncestorTypeNames",
          EncodingUtils.htmlEncode(ancestorTypeNames), ancestorTypeNames);
    }
  }

  private DocumentProperty applyAndCalcParentProperty(
      final ProjectdocDocument document, final Long pageId, final Page page) {
    final ConversionContext conversionContext =
        loadContext.createContextFor(page);
    final DocumentProperty nameProperty = document.getProperty(nameName);
    if (nameProperty != null) {
      nameProperty.renderAndSet(conversionContext, renderer);
      // For start page C with parent B whose parent is A, B is prepended first and A after it,
      // giving ids "A, B" for C.
      if (pageId != null) {
        final String nameValue = nameProperty.getRenderedValue();
        parentsOfSameTypeIds.add(0, String.valueOf(pageId));
        parentsOfSameTypeNames.add(0, nameValue);
      }
    }
    // The parent property is rendered so that its normalized rendered value is available to the
    // loop in apply.
    final DocumentProperty parentProperty = document.getProperty(parentName);
    if (parentProperty != null) {
      parentProperty.renderAndSet(conversionContext, renderer);
    }

    return parentProperty;
  }

  /**
   * Joins with ", " and no trailing separator: ["12", "34"] becomes "12, 34", and an empty list an
   * empty string.
   */
  private String toString(final List<String> list) {
    final StringBuilder buffer = new StringBuilder(256);
    final Iterator<String> i = list.iterator();
    while (i.hasNext()) {
      final String item = i.next();
      buffer.append(item);
      if (i.hasNext()) {
        buffer.append(", ");
      }
    }
    return buffer.toString();
  }
}
