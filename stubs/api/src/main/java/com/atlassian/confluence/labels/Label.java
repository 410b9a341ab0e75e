/* Stand-in for Confluence's Label (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.labels;

import java.util.Objects;

/**
 * A label: a name in a namespace. Labels are equal if name and namespace are.
 */
public class Label
{
  // ********************************* Fields *********************************

  private final String name;

  private final Namespace namespace;

  // ****************************** Initializers ******************************

  /**
   * Creates a global label.
   */
  public Label(final String name)
  {
    this(name, Namespace.GLOBAL);
  }

  public Label(final String name, final Namespace namespace)
  {
    this.name = name;
    this.namespace = namespace;
  }

  // ********************************* Methods ********************************

  public String getName()
  {
    return name;
  }

  public Namespace getNamespace()
  {
    return namespace;
  }

  public String getDisplayTitle()
  {
    return name;
  }

  /**
   * Returns the name, prefixed by the namespace and a colon unless the label
   * is global.
   */
  public String toStringWithNamespace()
  {
    return namespace == Namespace.GLOBAL ? name : namespace + ":" + name;
  }

  @Override
  public boolean equals(final Object object)
  {
    if (!(object instanceof Label))
    {
      return false;
    }
    final Label other = (Label) object;
    return Objects.equals(name, other.name) && namespace == other.namespace;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(name, namespace);
  }

  @Override
  public String toString()
  {
    return toStringWithNamespace();
  }
}
