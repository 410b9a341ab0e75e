/*
 * Applies a partial update to an existing page and returns the page id. The bundle's properties
 * are turned into a document model, and then every property and every section is applied through
 * one PageManipulator before the page is stored through the PageManager. If a property or section
 * cannot be applied, an IllegalArgumentException is thrown before storePageTo is reached.
 */
package de.cytetix.projectdoc.extension.webapi.rest.docs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.Section;
import de.cytetix.projectdoc.atlassian.confluence.tools.persistence.PageStoreException;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.PropertyInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.SectionInputModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchDocumentService
{
  private static final Logger LOG =
      LoggerFactory.getLogger(PatchDocumentService.class);

  private final PageManager pageManager;

  public PatchDocumentService(final PageManager pageManager)
  {
    this.pageManager = pageManager;
  }

  public Long patch(final DocumentCreateOrUpdateService.PatchBundle patch,
      final PageManipulator.Metadata metadata)
  {
    final Page page = patch.getPage();
    final Long pageId = page.getId();

    LOG.debug("Patching document {}: {} ...", pageId, page.getDisplayTitle());

    // The manipulator is bound to this page and its metadata and gathers all changes until
    // storePageTo is called.
    final PageManipulator manipulator = PageManipulator.from(page, metadata);

    final DocumentInputModel document =
        patch.getProperties().toDocumentModel(pageId);

    // Properties are applied before sections, each in list order.
    applyProperties(document, pageId, manipulator);

    applySections(document, pageId, manipulator);

    try
    {
      // Reached only after every property and section has been applied.
      manipulator.storePageTo(pageManager);

      return pageId;
    }
    catch (final PageStoreException e)
    {
      // A store failure propagates to the caller unchanged.
      throw e;
    }
  }

  private void applyProperties(final DocumentInputModel document,
      final Long pageId, final PageManipulator manipulator)
  {
    for (final PropertyInputModel property : document.getProperties())
    {
      final String name = property.getName();
      final String value = property.getValue();
      final String controls = property.getControls();

      final PropertyLocator locator = property.getLocator(name);
      LOG.debug("Patching document {} property {}={} at {} ...", pageId, name,
          value, locator);
      // The value and its controls are written verbatim at the location the property model gives
      // for this name. A false result aborts the whole patch.
      final boolean applied =
          manipulator.setPropertyVerbatim(locator, name, value, controls);
      if (!applied)
      {
        throw new IllegalArgumentException("Cannot set property '"
            + property.getName() + "' to document: " + document.getId());
      }
    }
  }

  private void applySections(final DocumentInputModel document,
      final Long pageId, final PageManipulator manipulator)
  {
    for (final SectionInputModel sectionModel : document.getSections())
    {
      final Section section = SectionInputModel.toSection(sectionModel);
      final String referenceSectionTitle =
          sectionModel.getReferenceSection();
      // A section counts as a rename only when it has no text and a non-blank reference title that
      // differs from its own. For example, title "Goals", reference "Aims" and null text renames
      // the section.
      if (null == sectionModel.getText()
          && StringUtils.isNotBlank(referenceSectionTitle)
          && !sectionModel.getTitle().equals(referenceSectionTitle))
      {
        // only rename, do not change text
        manipulator.renameSection(section);
      }
      else
      {
        // Any other section, including one with null text whose reference equals its title, is
        // applied as content; a false result aborts the patch.
        final boolean applied = manipulator.applySection(section);
        if (!applied)
        {
          throw new IllegalArgumentException("Cannot set section '"
              + sectionModel.getTitle() + "' to document: " + document.getId());
        }
      }
    }
  }
}
