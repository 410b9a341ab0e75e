/*
 * Fills a mojo report page from a MojoDescriptor stored in the context under MOJO_KEY; the
 * parameter report reads the same key to find its owning mojo. manipulate writes string attributes
 * as localized properties through the inherited setProperty. Boolean flags go through
 * setBooleanProperty, which hides flags that are false. It then replaces the description section
 * and renames three template sections to parameter wording. calcDocumentName builds a
 * "prefix:goal" title, and calcDocumentShortDescription builds a normalized short description from
 * the same descriptor.
 */
package de.cytetix.projectdoc.extension.maven.projects.metadata.plugin;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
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
import de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata.ProjectdocBlueprintService;
import de.cytetix.projectdoc.extension.maven.tools.javadoc.InlineTagNormalizer;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.PluginDescriptor;

/**
 * Creates a report document for a mojo.
 */
public class CreateMojoReportDocument extends CreateReportDocument
{
  // ********************************* Constants *********************************

  public static final String MOJO_KEY =
      "de.cytetix.projectdoc.projects.maven.plugin.descriptor.mojo";

  // ********************************* Fields ************************************

  private final InlineTagNormalizer descriptionNormalizer =
      new InlineTagNormalizer();

  // ****************************** Initialization *******************************

  public CreateMojoReportDocument(I18NBean i18n,
      ContentBlueprintManager contentBlueprintManager,
      ProjectdocBlueprintService contentBlueprintService,
      SpaceManager spaceManager, PageManager pageManager,
      ProjectdocMarkerSupport contentMarkerSupport,
      ProjectdocDocumentCreationEventService documentCreationEventService)
  {
    super(i18n, contentBlueprintManager, contentBlueprintService, spaceManager,
        pageManager, contentMarkerSupport, documentCreationEventService);
  }

  // ********************************* Methods ***********************************

  protected void manipulate(ProjectDocContext context,
      PageManipulator manipulator)
  {
    // Without a descriptor the page is left as the template produced it.
    final MojoDescriptor mojo = (MojoDescriptor) context.get(MOJO_KEY);
    if (mojo == null)
    {
      return;
    }

    // The iteration property is fixed to a finished iteration macro and carries both the
    // automation and hide controls.
    setProperty(manipulator,
        i18n.getText("projectdoc.doctype.common.iteration"),
        "  <ac:structured-macro ac:name=\"projectdoc-iteration\">\n"
            + "    <ac:parameter ac:name=\"value\">finished</ac:parameter>\n"
            + "  </ac:structured-macro>",
        "automation-value, hide");

    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.id"),
        mojo.getId(), "automation-value");
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.phase"),
        mojo.getPhase(), "automation-value");
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.version"),
        mojo.getVersion(), "automation-value");
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.since"),
        mojo.getSince(), "automation-value");

    // Boolean flags pass their message key rather than resolved text, because setBooleanProperty
    // resolves it and derives the controls from the value.
    setBooleanProperty(manipulator,
        "projectdoc.maven.report.pluginDescriptor.mojo.alwaysExecute",
        mojo.alwaysExecute(), "automation-value");
    setBooleanProperty(manipulator,
        "projectdoc.maven.report.pluginDescriptor.mojo.hasConfiguration",
        mojo.hasConfiguration(), "automation-value");
    setBooleanProperty(manipulator,
        "projectdoc.maven.report.pluginDescriptor.mojo.isAggregator",
        mojo.isAggregator(), "automation-value");
    // isDependencyResolutionRequired returns a String in Maven's MojoDescriptor, so it goes
    // through setProperty instead of setBooleanProperty.
    setProperty(manipulator,
        i18n.getText(
            "projectdoc.maven.report.pluginDescriptor.mojo.isDependencyResolutionRequired"),
        mojo.isDependencyResolutionRequired(), "automation-value");
    setBooleanProperty(manipulator,
        "projectdoc.maven.report.pluginDescriptor.mojo.isDirectInvocationOnly",
        mojo.isDirectInvocationOnly(), "automation-value");
    setBooleanProperty(manipulator,
        "projectdoc.maven.report.pluginDescriptor.mojo.isInheritedByDefault",
        mojo.isInheritedByDefault(), "automation-value");
    setBooleanProperty(manipulator,
        "projectdoc.maven.report.pluginDescriptor.mojo.isIsolatedRealm",
        mojo.isIsolatedRealm(), "automation-value");
    setBooleanProperty(manipulator,
        "projectdoc.maven.report.pluginDescriptor.mojo.isOnlineRequired",
        mojo.isOnlineRequired(), "automation-value");
    setBooleanProperty(manipulator,
        "projectdoc.maven.report.pluginDescriptor.mojo.isProjectRequired",
        mojo.isProjectRequired(), "automation-value");
    setBooleanProperty(manipulator,
        "projectdoc.maven.report.pluginDescriptor.mojo.isRequiresReports",
        mojo.isRequiresReports(), "automation-value");

    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.alias"),
        mojo.getAlias(), "automation-value");
    // Component type, full goal name, goal, implementation and language are still written as
    // automation values but always carry the hide control.
    setProperty(manipulator,
        i18n.getText(
            "projectdoc.maven.report.pluginDescriptor.mojo.component-type"),
        mojo.getComponentType(), "automation-value, hide");
    setProperty(manipulator,
        i18n.getText(
            "projectdoc.maven.report.pluginDescriptor.mojo.fullGoalName"),
        mojo.getFullGoalName(), "automation-value, hide");
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.goal"),
        mojo.getGoal(), "automation-value, hide");
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.implementation"),
        mojo.getImplementation(), "automation-value, hide");
    setProperty(manipulator,
        i18n.getText(
            "projectdoc.maven.report.pluginDescriptor.mojo.instantiationStrategy"),
        mojo.getInstantiationStrategy(), "automation-value");
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.lifecycleHandler"),
        mojo.getLifecycleHandler(), "automation-value");
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.executeGoal"),
        mojo.getExecuteGoal(), "automation-value");
    setProperty(manipulator,
        i18n.getText(
            "projectdoc.maven.report.pluginDescriptor.mojo.executeLifecycle"),
        mojo.getExecuteLifecycle(), "automation-value");
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.executePhase"),
        mojo.getExecutePhase(), "automation-value");
    setProperty(manipulator,
        i18n.getText(
            "projectdoc.maven.report.pluginDescriptor.mojo.executeStrategy"),
        mojo.getExecutionStrategy(), "automation-value");
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.language"),
        mojo.getLanguage(), "automation-value, hide");

    // The description handling matches the parameter report: the section is replaced with the
    // title hidden, and the normalized text is wrapped in a single paragraph; a blank description
    // keeps the template section.
    final String description = mojo.getDescription();
    if (StringUtils.isNotBlank(description))
    {
      final String title = i18n.getText("projectdoc.doctype.common.description");
      final Map<String, String> parameters = new HashMap<String, String>();
      parameters.put("show-title", "false");
      final Section section = Section.create(SectionLocator.Position.REPLACE,
          new SectionLocator.SectionRef(title), title, parameters);

      final String normalized = descriptionNormalizer.normalize(description);
      section.append("<p>" + normalized + "</p>");
      manipulator.applySection(section);
    }

    // Each call maps a generic component section key to a mojo-specific one; both are passed as
    // message keys to renameSection.
    renameSection(manipulator,
        "projectdoc.doctype.component.properties",
        "projectdoc.maven.report.mojoDescriptor.section.parameters");
    renameSection(manipulator,
        "projectdoc.doctype.component.required-properties",
        "projectdoc.maven.report.mojoDescriptor.section.required-parameters");
    renameSection(manipulator,
        "projectdoc.doctype.component.not-required-properties",
        "projectdoc.maven.report.mojoDescriptor.section.not-required-parameters");
  }

  /**
   * Writes "true" or "false" under the localized label, and adds hiding to the controls only for
   * false values.
   */
  private void setBooleanProperty(PageManipulator manipulator, String key,
      boolean value, String controls)
  {
    setProperty(manipulator, i18n.getText(key), String.valueOf(value),
        createControls(controls, value));
  }

  /**
   * Appends the hide control for false values, e.g. ("automation-value", false) gives
   * "automation-value, hide", while true returns the controls unchanged.
   */
  private static String createControls(String controls, boolean value)
  {
    return value ? controls : controls + ", hide";
  }

  /**
   * Builds the title from the plugin's goal prefix and the mojo goal, e.g. prefix "compiler" and
   * goal "compile" give "compiler:compile"; a blank prefix gives just "compile", and a missing
   * descriptor or blank goal gives "Mojo".
   */
  @Override
  protected String calcDocumentName(ProjectDocContext context)
  {
    final MojoDescriptor descriptor = (MojoDescriptor) context.get(MOJO_KEY);
    if (descriptor != null)
    {
      final PluginDescriptor plugin = descriptor.getPluginDescriptor();
      final String name = descriptor.getGoal();
      if (StringUtils.isNotBlank(name))
      {
        final String goalPrefix = plugin.getGoalPrefix();
        return (StringUtils.isNotBlank(goalPrefix) ? goalPrefix + ':' : "")
            + name;
      }
    }

    return "Mojo";
  }

  /**
   * Normalizes inline tags in the description and then applies PropertyValueHelper's
   * short-description rule; returns an empty string when there is no descriptor or the description
   * is blank.
   */
  @Override
  protected String calcDocumentShortDescription(ProjectDocContext context)
  {
    final MojoDescriptor descriptor = (MojoDescriptor) context.get(MOJO_KEY);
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
