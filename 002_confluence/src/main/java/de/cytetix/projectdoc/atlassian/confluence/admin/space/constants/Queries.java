/*
 * Declares one property name, for allowing unconstrained query execution, built from the
 * projectdoc.queries prefix plus the same suffix given bare as its second argument.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space.constants;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;

public class Queries
{
  private static final String COMPONENT_PREFIX = "projectdoc.queries";

  public static final PropertyName ALLOW_EXECUTION_OF_UNCONSTRAINT_QUERIES =
      new PropertyName(COMPONENT_PREFIX + ".allow-execution-of-unconstraint-queries",
          "allow-execution-of-unconstraint-queries");
}
