package de.cytetix.projectdoc.atlassian.confluence.macros.document;

/**
 * Interface for an object that keeps track of properties.
 */
interface PropertyNamesOrganizer extends Iterable<String>
{
  /**
   * Checks if this object ensures to store only unique entries.
   *
   * @return <code>true</code> if this is a checking organizer,
   *         <code>false</code> otherwise.
   */
  boolean isCheckMode();

  /**
   * Adds a property name to the list.
   *
   * @param propertyName the name of the property to add.
   */
  void add(String propertyName);

  /**
   * Checks if the list of properties contains a property with the given name.
   *
   * @param propertyName the name of the property in question.
   * @return <code>true</code> if a property with the given name has been added
   *         to the list of names; <code>false</code> otherwise.
   */
  boolean contains(String propertyName);

  /**
   * Checks if the organizer has recorded any properties.
   *
   * @return <code>true</code> if no property has been added so far;
   *         <code>false</code> if at least one property is in the list.
   */
  boolean isEmpty();
}
