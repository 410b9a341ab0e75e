package de.cytetix.projectdoc.atlassian.confluence.tools.property.resolve;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps track of properties to be resolved.
 */
public class PropertyResolveContext
{
  // ********************************* Fields ***********************************

  private final PropertyResolveContext parent;

  /**
   * Insertion order is kept, and a name added twice is stored once.
   */
  private final Set<String> encounteredNames = new LinkedHashSet<String>();

  // ****************************** Initialization ******************************

  /**
   * Default constructor used only for the root.
   */
  public PropertyResolveContext()
  {
    this(null);
  }

  /**
   * Default constructor.
   * 
   * @param parent
   *          the parent to check for encountered property names.
   */
  public PropertyResolveContext(final PropertyResolveContext parent)
  {
    this.parent = parent;
  }

  // ********************************* Methods **********************************

  // --- business ----------------------------------------------------------

  public boolean encountered(final String name)
  {
    // Only ancestors are checked; the name is recorded afterwards, so a repeat within this same
    // context is not reported.
    final boolean recursionDetected = checkRecursion(name);
    encounteredNames.add(name);
    return recursionDetected;
  }

  /**
   * @param name
   *          the name of the property to check.
   * @return {@code true} if the property as been encountered before.
   */
  private boolean checkRecursion(final String name)
  {
    final boolean recursionDetected =
        parent != null && parent.checkRecursionInParent(name);
    return recursionDetected;
  }

  /**
   * @param name
   *          the name of the property to check.
   * @return {@code true} if the property as been encountered before.
   */
  private boolean checkRecursionInParent(final String name)
  {
    // Walks the whole ancestor chain, so a name recorded at any level above counts as recursion.
    final boolean recursionDetected =
        encounteredNames.contains(name)
            || parent != null && parent.checkRecursionInParent(name);
    return recursionDetected;
  }
}
