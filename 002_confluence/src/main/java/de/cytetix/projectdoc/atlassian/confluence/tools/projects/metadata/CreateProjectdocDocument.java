/*
 * Concrete CreateDocument that reads the document name and short description straight from the
 * context and, once the blueprint page exists, writes initial properties and sections from the
 * context into it. Both create overloads delegate to the inherited internalCreatePage, which
 * computes the name, builds the title, creates the page through the blueprint service and then
 * calls manipulate through updatePage. The static property lookups are also used by the base class
 * to prefer a user-supplied title property over the document name.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocDocumentCreationEventService;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.Property;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.Section;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Create pages in Confluence with a blueprint.
 */
public class CreateProjectdocDocument extends CreateDocument
{
  /**
   * The key to get the properties for the document in the context.
   */
  public static final String CONTEXT_KEY_INITIAL_PROPERTIES = "de.cytetix.projectdoc.create.initialProperties";

  /**
   * The key to get the sections for the document in the context.
   */
  public static final String CONTEXT_KEY_INITIAL_SECTIONS = "de.cytetix.projectdoc.create.initialSections";

  // --- constructor ----------------------------------------------------------

  /**
   * Default constructor.
   * 
   * <p>
   * We use a constructor instead of dependency injection for the subclasses to
   * make the dependencies explicit and show what is actually used in the
   * constructor.
   * </p>
   * 
   * @param i18n the bean to get translations from.
   * @param contentBlueprintService used to create the page.
   */
  public CreateProjectdocDocument(final I18NBean i18n,
      final ContentBlueprintManager contentBlueprintManager,
      final ProjectdocBlueprintService contentBlueprintService,
      final SpaceManager spaceManager, final PageManager pageManager,
      final ProjectdocMarkerSupport contentCompatibilitySupport,
      final ProjectdocDocumentCreationEventService documentCreationEventService)
  {
    // Uses the base constructor that takes a space manager, so that field is kept rather than set
    // to null.
    super(i18n, contentBlueprintManager, contentBlueprintService, spaceManager,
        pageManager, contentCompatibilitySupport, documentCreationEventService);
  }

  // --- business -------------------------------------------------------------

  @Override
  protected String calcDocumentName(final ProjectDocContext context)
  {
    // A missing name stays null rather than becoming the text "null".
    final String name =
        Objects.toString(context.get("projectdoc.doctype.common.name"), null);

    // The name feeds createTitle, which uses it as the title whenever no title property is set.
    return name;
  }

  /**
   * Called by createContext in the base class, which puts the result into the blueprint context
   * under the common shortDescription key.
   */
  @Override
  protected String calcDocumentShortDescription(
      final ProjectDocContext context)
  {
    // A missing short description likewise stays null.
    final String name = Objects.toString(context
        .get("projectdoc.doctype.common.shortDescription"), null);

    return name;
  }

  /**
   * Looks up a property in the initial-properties entry of the context; returns null when that
   * entry is absent or is not a Map, so a wrongly typed entry is ignored instead of throwing.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public static Property getProperty(final ProjectDocContext context,
      final String propertyName)
  {
    final Object properties = context.get(CONTEXT_KEY_INITIAL_PROPERTIES);
    if (properties instanceof Map)
    {
      return ((Map<String, Property>) properties).get(propertyName);
    }

    return null;
  }

  /**
   * Returns the value of the named property, or null when it is missing; createDocumentTitle uses
   * this with the translated title label and falls back to the document name on a blank or missing
   * value.
   */
  public static String getPropertyAsString(
      final ProjectDocContext context, final String propertyName)
  {
    final Property property = getProperty(context, propertyName);
    if (property != null)
    {
      return property.getValue();
    }

    return null;
  }

  /**
   * Passing null as the template key makes getTemplate fall back to the blueprint's first content
   * template.
   */
  @Override
  public Page create(final ProjectDocContext context,
      final String blueprintKey, final Page parentPage)
      throws BlueprintException
  {
    return internalCreatePage(context, blueprintKey, null, parentPage);
  }

  /**
   * The template key is compared with each content template's module complete key; if none
   * matches, the first template is used.
   */
  @Override
  public Page create(final ProjectDocContext context,
      final String blueprintKey, final String templateKey,
      final Page parentPage) throws BlueprintException
  {
    return internalCreatePage(context, blueprintKey, templateKey, parentPage);
  }

  /**
   * Invoked by updatePage after the blueprint page exists; a null result makes updatePage return
   * the page unchanged without storing anything.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected PageManipulator manipulate(final ProjectDocContext context,
      final Page page)
  {
    // The context must hold a Map under the properties key and a List under the sections key,
    // otherwise these casts throw ClassCastException.
    final Map<String, Property> initialProperties = (Map<String, Property>) context
        .get(CONTEXT_KEY_INITIAL_PROPERTIES);
    final List<Section> initialSections = (List<Section>) context
        .get(CONTEXT_KEY_INITIAL_SECTIONS);

    // A manipulator is built only when at least one collection has entries; for example, an empty
    // properties map with null sections returns null.
    if ((initialProperties != null && !initialProperties.isEmpty())
        || (initialSections != null && !initialSections.isEmpty()))
    {
      final PageManipulator manipulator = PageManipulator.from(page);

      // The title property is skipped because createTitle has already used its value for the page
      // title.
      final String titleName = i18n.getText("projectdoc.doctype.common.title");

      if (initialProperties != null)
      {
        for (final Map.Entry<String, Property> entry : initialProperties
            .entrySet())
        {
          final String name = entry.getKey();
          if (name.equals(titleName))
          {
            continue;
          }

          final Property property = entry.getValue();
          // Each property goes to its own locator if it has one, otherwise to a locator built from
          // the property name.
          final PropertyLocator locator = defaultLocator(name, property);
          manipulator.addPropertyVerbatim(locator, name, property.getValue(),
              property.getControls());
        }
      }

      if (initialSections != null)
      {
        for (final Section section : initialSections)
        {
          // Sections are applied in list order, after all properties have been added.
          manipulator.applySection(section);
        }
      }

      // updatePage stores this manipulator through the page manager and then rereads the page by
      // its id.
      return manipulator;
    }

    return null;
  }

  private PropertyLocator defaultLocator(final String name,
      final Property property)
  {
    final PropertyLocator locator = property.getLocator();
    return locator != null ? locator : new PropertyLocator(name);
  }
}
