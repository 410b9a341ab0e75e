/*
 * Builds the single report page that describes a Maven plugin, using the shared report-document
 * flow of its superclass. The plugin descriptor is read from the context under
 * PLUGIN_DESCRIPTOR_KEY, so it must be stored there before creation; without it, manipulate leaves
 * the page untouched and the short description is empty. Page creation forces the no-title-prefix
 * blueprint flag to "false" for the duration of the superclass call. manipulate then writes the
 * descriptor's coordinates and flags as hidden automation properties, replaces the description
 * section with the normalized descriptor text, and renames the children section.
 */
package de.cytetix.projectdoc.extension.maven.projects.metadata.plugin;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocMarkerSupport;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.ProjectdocDocumentCreationEventService;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.CreateReportDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyValueHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.Section;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.SectionLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.BlueprintException;
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.ProjectdocBlueprintService;
import de.cytetix.projectdoc.extension.maven.tools.javadoc.InlineTagNormalizer;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.descriptor.PluginDescriptor;

/**
 * Create one page for the whole plugin.
 */
public class CreatePluginReportDocument extends CreateReportDocument
{
  // ********************************* Constants *********************************

  /**
   * The key to store an instance of
   * {@link org.apache.maven.plugin.descriptor.PluginDescriptor} in the context.
   */
  public static final String PLUGIN_DESCRIPTOR_KEY =
      "de.cytetix.projectdoc.projects.maven.plugin.descriptor";

  // ***************************** Instance Variables ****************************

  private final InlineTagNormalizer descriptionNormalizer =
      new InlineTagNormalizer();

  // ******************************* Constructors ********************************

  /**
   * Creates an instance with the given services.
   */
  public CreatePluginReportDocument(final I18NBean i18n,
      final ContentBlueprintManager contentBlueprintManager,
      final ProjectdocBlueprintService contentBlueprintService,
      final SpaceManager spaceManager, final PageManager pageManager,
      final ProjectdocMarkerSupport contentMarkerSupport,
      final ProjectdocDocumentCreationEventService documentCreationEventService)
  {
    super(i18n, contentBlueprintManager, contentBlueprintService, spaceManager,
        pageManager, contentMarkerSupport, documentCreationEventService);
  }

  // ********************************* Methods ***********************************

  @Override
  protected Page internalCreatePage(final ProjectDocContext context,
      final String blueprintKey, final String templateKey,
      final Page parentPage) throws BlueprintException
  {
    // The flag is set to "false" only around the superclass call, so the plugin page gets a title
    // prefix; the previous value, possibly null, is put back right after creation.
    final String key = BlueprintContextKeys.NO_PAGE_TITLE_PREFIX.key();
    final Object oldValue = context.get(key);
    context.put(key, "false");
    final Page newPage =
        super.internalCreatePage(context, blueprintKey, templateKey, parentPage);
    context.put(key, oldValue);
    return newPage;
  }

  /**
   * Fills the created page from the descriptor; when the context holds no descriptor it returns
   * before making any change, so the template content stays as it is.
   */
  @Override
  protected void manipulate(final ProjectDocContext context,
      final PageManipulator manipulator)
  {
    final PluginDescriptor descriptor =
        (PluginDescriptor) context.get(PLUGIN_DESCRIPTOR_KEY);

    if (descriptor == null)
    {
      return;
    }

    // The iteration property is always set to an iteration macro with the value finished; like
    // every property written here, it carries the flags automation-value and hide.
    setProperty(manipulator, i18n.getText("projectdoc.doctype.common.iteration"),
        "  <ac:structured-macro ac:name=\"projectdoc-iteration\">\n"
            + "    <ac:parameter ac:name=\"value\">finished</ac:parameter>\n"
            + "  </ac:structured-macro>", "automation-value, hide");

    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.id"),
        descriptor.getId(), "automation-value, hide");
    setProperty(
        manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.goalPrefix"),
        descriptor.getGoalPrefix(), "automation-value, hide");
    setProperty(
        manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.groupId"),
        descriptor.getGroupId(), "automation-value, hide");
    setProperty(
        manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.artifactId"),
        descriptor.getArtifactId(), "automation-value, hide");
    setProperty(
        manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.version"),
        descriptor.getVersion(), "automation-value, hide");
    setProperty(
        manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.source"),
        descriptor.getSource(), "automation-value, hide");
    // Boolean flags are stored in their string form, so a plugin that is not inherited by default
    // yields the property value "false".
    setProperty(
        manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.inheritedByDefault"),
        String.valueOf(descriptor.isInheritedByDefault()),
        "automation-value, hide");
    setProperty(
        manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.isolatedRealm"),
        String.valueOf(descriptor.isIsolatedRealm()),
        "automation-value, hide");

    // The description section is replaced only when the descriptor text is not blank; a null or
    // blank description keeps the template's own section. The section title is suppressed through
    // show-title false.
    final String description = descriptor.getDescription();
    if (StringUtils.isNotBlank(description))
    {
      final String title = i18n.getText("projectdoc.doctype.common.description");
      final Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("show-title", "false");
      final Section section =
          Section.create(SectionLocator.Position.REPLACE,
              new SectionLocator.SectionRef(title), title, parameters);
      // Inline tags in the description are normalized before the text is wrapped in a single
      // paragraph.
      final String normalized = descriptionNormalizer.normalize(description);
      section.append("<p>" + normalized + "</p>");
      manipulator.applySection(section);
    }

    // The section found by the generic component children title is renamed to the plugin-specific
    // title and given an intro text parameter; it is located with Position.ANY rather than
    // REPLACE.
    final String childrenTitle =
        i18n.getText("projectdoc.doctype.component.children");
    final String newChildrenTitle =
        i18n.getText("projectdoc.maven.report.pluginDescriptor.section.children");
    final Section section =
        Section.create(SectionLocator.Position.ANY,
            new SectionLocator.SectionRef(childrenTitle), newChildrenTitle);
    final String introText =
        i18n.getText("projectdoc.maven.report.pluginDescriptor.section.children.introText");
    section.addParameter("intro-text", introText);
    manipulator.renameSection(section);
  }

  @Override
  protected String calcDocumentName(final ProjectDocContext context)
  {
    // Every plugin report page gets the same localized name, independent of the descriptor's
    // content.
    return i18n.getText("projectdoc.maven.report.pluginDescriptor.title");
  }

  @Override
  protected String calcDocumentShortDescription(final ProjectDocContext context)
  {
    // The short description goes through two steps, inline-tag normalization and then the property
    // helper's short-description normalization. A missing descriptor or a blank description yields
    // the empty string, never null.
    final PluginDescriptor descriptor =
        (PluginDescriptor) context.get(PLUGIN_DESCRIPTOR_KEY);
    if (descriptor != null)
    {
      final String description = descriptor.getDescription();
      if (StringUtils.isNotBlank(description))
      {
        final PropertyValueHelper helper = new PropertyValueHelper();
        final String normalizedDesc =
            descriptionNormalizer.normalize(description);
        final String normalized =
            helper.normalizeShortDescription(normalizedDesc);
        return normalized;
      }
    }
    return "";
  }
}
