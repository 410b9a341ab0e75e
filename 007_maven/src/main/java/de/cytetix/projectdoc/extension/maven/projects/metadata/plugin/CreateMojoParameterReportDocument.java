/*
 * Fills a parameter report page from a Maven Parameter stored in the context under PARAMETER_KEY,
 * together with its owning MojoDescriptor stored under CreateMojoReportDocument.MOJO_KEY.
 * manipulate writes each descriptor attribute as a localized property through the inherited
 * setProperty. It also reads the default value and user property from the mojo configuration child
 * that shares the parameter's name, and replaces the description section with normalized text.
 * calcDocumentName and calcDocumentShortDescription derive the page title and short description
 * from the same parameter entry. Both context entries must be in place before manipulate runs.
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
import org.apache.maven.plugin.descriptor.Parameter;
import org.codehaus.plexus.configuration.PlexusConfiguration;

/**
 * Creates a report document for a parameter of a mojo.
 */
public class CreateMojoParameterReportDocument extends CreateReportDocument
{
  // ********************************* Constants *********************************

  public static final String PARAMETER_KEY =
      "de.cytetix.projectdoc.projects.maven.plugin.descriptor.mojo.parameter";

  // ********************************* Fields ************************************

  private final InlineTagNormalizer descriptionNormalizer =
      new InlineTagNormalizer();

  // ****************************** Initialization *******************************

  public CreateMojoParameterReportDocument(I18NBean i18n,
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
    final Parameter parameter = (Parameter) context.get(PARAMETER_KEY);

    // The owning mojo is looked up because its configuration supplies the default value and user
    // property; without it nothing at all is written to the page.
    final MojoDescriptor mojo = (MojoDescriptor) context
        .get(CreateMojoReportDocument.MOJO_KEY);
    if (mojo == null)
    {
      return;
    }

    final PlexusConfiguration mojoConfiguration = mojo.getMojoConfiguration();
    // The configuration child is looked up by the parameter's name; the steps below check for a
    // null child before using it.
    final PlexusConfiguration paramConfig =
        mojoConfiguration.getChild(parameter.getName());

    // The iteration property is always set to a finished iteration macro, passed with the "hide"
    // control.
    setProperty(manipulator,
        i18n.getText("projectdoc.doctype.common.iteration"),
        "  <ac:structured-macro ac:name=\"projectdoc-iteration\">\n"
            + "    <ac:parameter ac:name=\"value\">finished</ac:parameter>\n"
            + "  </ac:structured-macro>",
        "hide");

    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.parameter.alias"),
        parameter.getAlias(), "automation-value");
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.parameter.required"),
        String.valueOf(parameter.isRequired()), "automation-value");
    // The descriptor's own default value takes precedence; only when it is blank is the
    // configuration's "default-value" attribute read, and any exception leaves the original value
    // in place.
    String defaultValue = parameter.getDefaultValue();
    if (StringUtils.isBlank(defaultValue) && paramConfig != null)
    {
      try
      {
        defaultValue = paramConfig.getAttribute("default-value");
      }
      catch (final Exception e)
      {
        // couldn't retrieve for some reason
      }
    }
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.parameter.defaultValue"),
        defaultValue, "automation-value");
    // The configuration value becomes the user property after dropping one leading "${" and one
    // trailing "}", e.g. "${maven.skip}" becomes "maven.skip"; the two strips are independent, so
    // "${x" becomes "x". A blank value writes no property, and any exception silently skips it.
    if (paramConfig != null)
    {
      String userParam = null;
      try
      {
        userParam = paramConfig.getValue();
        if (StringUtils.isNotBlank(userParam))
        {
          if (userParam.startsWith("${"))
          {
            userParam = userParam.substring(2);
          }
          if (userParam.endsWith("}"))
          {
            userParam = StringUtils.chop(userParam);
          }
          setProperty(manipulator,
              i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.parameter.userProperty"),
              userParam, "automation-value");
        }
      }
      catch (final Exception e)
      {
        // couldn't retrieve for some reason
      }
    }
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.parameter.deprecated"),
        parameter.getDeprecated(), "automation-value");
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.parameter.expression"),
        parameter.getExpression(), "automation-value");
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.parameter.implementation"),
        parameter.getImplementation(), "automation-value");

    // The parameter's since value falls back to the owning mojo's since value.
    final String since = calcSince(context, parameter.getSince());
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.parameter.since"),
        since, "automation-value");

    // The full type is wrapped in code markup, and the short type keeps only the simple name, e.g.
    // "java.lang.String" gives "<code>String</code>".
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.parameter.type"),
        typeWrite(parameter.getType()), "automation-value");
    setProperty(manipulator,
        i18n.getText("projectdoc.maven.report.pluginDescriptor.mojo.parameter.shortType"),
        typeWrite(abbrevType(parameter.getType())), "automation-value");

    // A non-blank description replaces the section titled with the localized description heading,
    // hides that title, and is wrapped in one paragraph after inline tag normalization; a blank
    // description leaves the template section untouched.
    final String description = parameter.getDescription();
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
  }

  /**
   * Blank or null values are returned unchanged, so no empty code element is produced.
   */
  private String typeWrite(String value)
  {
    if (StringUtils.isNotBlank(value))
    {
      return "<code>" + value + "</code>";
    }

    return value;
  }

  /**
   * Keeps the text after the last dot; input with no dot, or ending in a dot such as "a.b.", is
   * returned unchanged.
   */
  private String abbrevType(String type)
  {
    if (StringUtils.isNotBlank(type))
    {
      final int index = type.lastIndexOf('.');
      if (index != -1 && index < (type.length() - 1))
      {
        return type.substring(index + 1);
      }
    }
    return type;
  }

  /**
   * Returns the parameter's value if set, else the mojo's, else null when neither has one.
   */
  private String calcSince(ProjectDocContext context, String since)
  {
    if (StringUtils.isNotBlank(since))
    {
      return since;
    }

    final MojoDescriptor mojo = (MojoDescriptor) context
        .get(CreateMojoReportDocument.MOJO_KEY);
    if (mojo != null)
    {
      final String mojoSince = mojo.getSince();
      if (StringUtils.isNotBlank(mojoSince))
      {
        return mojoSince;
      }
    }

    return null;
  }

  /**
   * Uses the parameter name as the page title, falling back to "Parameter" when the entry or its
   * name is missing or blank.
   */
  @Override
  protected String calcDocumentName(ProjectDocContext context)
  {
    final Parameter descriptor = (Parameter) context.get(PARAMETER_KEY);
    if (descriptor != null)
    {
      final String name = descriptor.getName();
      if (StringUtils.isNotBlank(name))
      {
        return name;
      }
    }

    return "Parameter";
  }

  /**
   * Normalizes inline tags first, then applies PropertyValueHelper's short-description rule;
   * returns an empty string when there is no description.
   */
  @Override
  protected String calcDocumentShortDescription(ProjectDocContext context)
  {
    final Parameter descriptor = (Parameter) context.get(PARAMETER_KEY);
    if (descriptor != null)
    {
      final String description = descriptor.getDescription();
      if (StringUtils.isNotBlank(description))
      {
        final String normalizedDesc =
            descriptionNormalizer.normalize(description);
        final PropertyValueHelper helper = new PropertyValueHelper();
        final String normalized =
            helper.normalizeShortDescription(normalizedDesc);
        return normalized;
      }
    }

    return "";
  }
}
