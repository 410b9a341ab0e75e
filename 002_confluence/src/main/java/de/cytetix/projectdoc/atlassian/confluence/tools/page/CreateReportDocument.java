/*
 * Base class for documents that create report pages. Creation from a metadata template goes
 * through createOrUpdate. Creation from a blueprint key and template key goes through
 * internalCreatePage. Both reach the page-editing step, where manipulate wraps the page in a
 * PageManipulator and hands it to a subclass hook. The protected setProperty and renameSection
 * helpers let that hook record property values and section renames on the manipulator.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.page;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocDocumentCreationEventService;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.BlueprintException;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.CreateDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.ProjectdocBlueprintService;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class to create report documents.
 */
public abstract class CreateReportDocument extends CreateDocument
{
  // ****************************** Constructors ******************************

  /**
   * Creates a new instance.
   * 
   * @param i18n the i18n bean to render i18n messages.
   * @param contentBlueprintManager retrieves blueprint meta data of Confluence.
   * @param contentBlueprintService provides access to projectdoc blueprints.
   * @param spaceManager provides access to spaces of Confluence.
   * @param pageManager provides access to pages of Confluence.
   * @param contentMarkerSupport treats marker objects in the content for
   *          manipulation.
   * @param documentCreationEventService generates events for the creation of a
   *          document.
   */
  public CreateReportDocument(final I18NBean i18n,
      final ContentBlueprintManager contentBlueprintManager, final ProjectdocBlueprintService contentBlueprintService,
      final SpaceManager spaceManager, PageManager pageManager,
      ProjectdocMarkerSupport contentMarkerSupport,
      ProjectdocDocumentCreationEventService documentCreationEventService)
  {
    super(i18n, contentBlueprintManager, contentBlueprintService, spaceManager,
        pageManager, contentMarkerSupport, documentCreationEventService);
  }

  // ********************************* Methods ********************************

  @Override
  public Page create(final ProjectDocContext context,
      final String metadataTemplate, final Page parentPage)
      throws BlueprintException
  {
    // Unlike the blueprint-key overload below, this path uses createOrUpdate instead of
    // internalCreatePage.
    return createOrUpdate(context, metadataTemplate, parentPage);
  }

  @Override
  public Page create(final ProjectDocContext context,
      final String blueprintKey, final String templateKey,
      final Page parentPage) throws BlueprintException
  {
    return internalCreatePage(context, blueprintKey, templateKey, parentPage);
  }
  
  @Override
  protected PageManipulator manipulate(final ProjectDocContext context, final Page page)
  {
    // The manipulator is created here, filled by the subclass hook and returned, so any changes
    // the hook records are what the caller receives.
    final PageManipulator manipulator = PageManipulator.from(page);
    manipulate(context, manipulator);
    return manipulator;
  }

  /**
   * Subclasses record their report-specific edits only through the supplied manipulator; this
   * method returns nothing.
   */
  protected abstract void manipulate(final ProjectDocContext context,
      final PageManipulator pageManipulator);

  protected boolean setProperty(final PropertyLocator locator,
      final PageManipulator manipulator, final String key, final String value)
  {
    // Passing null controls means the property is set without any control flag.
    return setProperty(locator, manipulator, key, value,
        null);
  }

  protected boolean setProperty(final PageManipulator manipulator,
      final String key, final String value)
  {
    // The locator is built from the key itself, so the property is found under the same name it is
    // written to.
    final PropertyLocator locator = new PropertyLocator(key);
    return setProperty(locator, manipulator, key, value,
        null);
  }

  protected boolean setProperty(final PropertyLocator locator,
      final PageManipulator manipulator, final String key, final String value,
      final String controls)
  {
    // Blank values (null, empty or whitespace only) are skipped: the manipulator is not called and
    // the result is false. For example, a value of "  " returns false.
    if (StringUtils.isNotBlank(value))
    {
      return manipulator.setPropertyVerbatim(locator, key, value, controls);
    }
    return false;
  }

  /**
   * Behaves like building a locator from the key and calling the four-argument overload with
   * controls.
   */
  protected boolean setProperty(final PageManipulator manipulator,
      final String key, final String value, final String controls)
  {
    final PropertyLocator locator = new PropertyLocator(key);
    if (StringUtils.isNotBlank(value))
    {
      return manipulator.setPropertyVerbatim(locator, key, value, controls);
    }
    return false;
  }

  protected Section createRenameSection(final PageManipulator manipulator,
      final String oldKey, final String newKey)
  {
    // Both keys are i18n keys. The section is located by its current translated title and given
    // the translated new title.
    final String oldTitle = i18n.getText(oldKey);
    final String newTitle = i18n.getText(newKey);

    // Position ANY matches the old title wherever the section appears on the page.
    final Section section = Section.create(SectionLocator.Position.ANY,
        new SectionLocator.SectionRef(oldTitle), newTitle);
    return section;
  }

  protected void renameSection(final PageManipulator manipulator,
      final String oldKey, final String newKey)
  {
    final Section section = createRenameSection(manipulator, oldKey, newKey);

    // The rename is only recorded on the manipulator; whether it takes effect depends on how the
    // caller uses the returned manipulator.
    manipulator.renameSection(section);
  }
}
