package de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.query.SelectedProperty;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryMacroParameterResolver;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Compiled templates to render the output of a list macro.
 */
public class ListRenderTemplates
{
  // ********************************* Constants ******************************
  /**
   * The name of a parameter to define the output of a property name.
   */
  public static final String PARAM_PROPERTIES_DISPLAY_TEMPLATE_NAME =
      "properties-display-template-name";

  /**
   * The name of a parameter to define the output of a property's data.
   */
  public static final String PARAM_PROPERTIES_DISPLAY_TEMPLATE_DATA =
      "properties-display-template-data";

  // ********************************** Fields ********************************

  /**
   * The optional template to use for the name of a property.
   */
  private final RenderTemplate nameTemplate;

  /**
   * The optional template to use for the data of a property.
   */
  private final RenderTemplate valueTemplate;

  // ****************************** Constructors ******************************

  /**
   * Constructor with parameters.
   *
   * @param nameRenderTemplate
   *          the compiled name template.
   * @param valueRenderTemplate
   *          the compiled data template.
   */
  private ListRenderTemplates(RenderTemplate nameRenderTemplate,
      RenderTemplate valueRenderTemplate)
  {
    this.nameTemplate = nameRenderTemplate;
    this.valueTemplate = valueRenderTemplate;
  }

  // ********************************* Methods ********************************

  /**
   * Create a new ListRenderTemplates
   *
   * @param namePropertyName
   *          name value of the property
   * @param link
   *          whether the property name is to be rendered as a link
   * @param dataPropertyName
   *          data value of the property
   * @return new ListRenderTemplates with {@code namePropertyName} value and
   *         {@code dataPropertyName} value in the respective templates
   */
  public static ListRenderTemplates create(String namePropertyName,
      boolean link, String dataPropertyName)
  {
    RenderTemplate nameRenderTemplate =
        RenderTemplate.create(namePropertyName, link);
    RenderTemplate dataRenderTemplate = RenderTemplate.create(dataPropertyName);
    ListRenderTemplates templates =
        new ListRenderTemplates(nameRenderTemplate, dataRenderTemplate);
    return templates;
  }

  /**
   * Create a new ListRenderTemplates
   *
   * @param selectedNameProperty
   *          name value and flag whether it is rendered as a link
   * @param selectedDataProperty
   *          data value
   * @return new instance based on the two parameter values
   */
  public static ListRenderTemplates create(
      SelectedProperty selectedNameProperty,
      SelectedProperty selectedDataProperty)
  {
    RenderTemplate nameRenderTemplate =
        RenderTemplate.create(selectedNameProperty);
    RenderTemplate dataRenderTemplate =
        RenderTemplate.create(selectedDataProperty);
    ListRenderTemplates templates =
        new ListRenderTemplates(nameRenderTemplate, dataRenderTemplate);
    return templates;
  }

  /**
   * Compiles the name and data templates from the macro parameters and sets
   * the select parameter to the placeholders found in them.
   *
   * @param parameters
   *          the macro parameters, updated with the select parameter.
   * @param console
   *          the console to resolve parameters.
   * @return the compiled templates.
   */
  public static ListRenderTemplates parse(final Map<String, String> parameters,
      final SpaceAdminConsole console)
  {
    QueryMacroParameterResolver resolver =
        new QueryMacroParameterResolver(console, parameters);

    String nameTemplateSpecification =
        resolver.resolveParameter(ListRenderTemplates.PARAM_PROPERTIES_DISPLAY_TEMPLATE_NAME);

    RenderTemplate nameRenderTemplate = null;
    RenderTemplate dataRenderTemplate = null;
    if (StringUtils.isNotBlank(nameTemplateSpecification))
    {
      nameRenderTemplate = RenderTemplate.compile(nameTemplateSpecification);

      String select;
      String dataTemplateSpecification =
          resolver.resolveParameter(ListRenderTemplates.PARAM_PROPERTIES_DISPLAY_TEMPLATE_DATA);
      if (StringUtils.isNotBlank(dataTemplateSpecification))
      {
        dataRenderTemplate =
            RenderTemplate.compile(dataTemplateSpecification);
        // The placeholders of both templates are joined with ", " so the query selects every
        // property either template needs.
        select = nameRenderTemplate.getPlaceholdersAsSelectString() + ", "
            + dataRenderTemplate.getPlaceholdersAsSelectString();
      }
      else
      {
        String listType =
            MacroUtils.getParameter(parameters, "list-type", null);
        // For definition lists without a data template, the short description property is used as
        // the data column.
        if ("definition".equals(listType))
        {
          // The property name comes straight from the parameters map, so it may be null if that
          // key is absent.
          String shortDescriptionName = parameters
              .get("projectdoc.doctype.common.shortDescription");
          dataRenderTemplate = RenderTemplate.create(shortDescriptionName);
        }

        select = nameRenderTemplate.getPlaceholdersAsSelectString();
      }

      // Select is only overwritten when placeholders were found; otherwise any existing select
      // parameter is kept.
      if (StringUtils.isNotBlank(select))
      {
        parameters.put("select", select);
      }
    }

    // Without a name template both templates stay null, so callers must handle null getters.
    ListRenderTemplates templates =
        new ListRenderTemplates(nameRenderTemplate, dataRenderTemplate);
    return templates;
  }

  /**
   * @return the compiled template to use for the name of a property.
   */
  public RenderTemplate getNameTemplate()
  {
    return this.nameTemplate;
  }

  /**
   * @return the compiled template to use for the data of a property.
   */
  public RenderTemplate getValueTemplate()
  {
    return this.valueTemplate;
  }

}
