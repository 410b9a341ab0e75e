package de.cytetix.projectdoc.atlassian.confluence.doctypes.templates;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;

/**
 * The wizard settings of a doctype: the wizard template and its parameters, in the order they
 * were added.
 */
public class DoctypeWizard implements Serializable
{
  // ****************************** Inner Classes *****************************

  /**
   * A named wizard parameter.
   */
  public static final class Parameter implements Serializable
  {
    private static final long serialVersionUID = 1L;

    private final String name;

    private final String value;

    public Parameter(final String name, final String value)
    {
      this.name = name;
      this.value = value;
    }

    public String getName()
    {
      return name;
    }

    public String getValue()
    {
      return value;
    }
  }

  // ********************************* Fields *********************************

  private static final long serialVersionUID = 1L;

  private String template;

  /**
   * Keeps duplicates and the order of addition; getParameterValue relies on that order to let a
   * later value win.
   */
  private final List<Parameter> parameters = new ArrayList<Parameter>();

  // ********************************* Methods ********************************

  public String getTemplate()
  {
    return template;
  }

  public void setTemplate(final String template)
  {
    this.template = template;
  }

  /**
   * Returns the list itself, so a caller's changes to it change the wizard.
   */
  public List<Parameter> getParameters()
  {
    return parameters;
  }

  public void addParameter(final Parameter parameter)
  {
    parameters.add(parameter);
  }

  public void addParameter(final String name, final String value)
  {
    addParameter(new Parameter(name, value));
  }

  /**
   * Returns the value of the last parameter added with that name, or null if there is none.
   */
  @CheckForNull
  public String getParameterValue(final String name)
  {
    // The loop goes on after a match, so the last parameter of that name wins: "a"=1 then "a"=2
    // gives 2.
    String value = null;
    for (final Parameter parameter : parameters)
    {
      if (parameter.getName().equals(name))
      {
        value = parameter.getValue();
      }
    }
    return value;
  }
}
