package de.cytetix.projectdoc.atlassian.confluence.api.doctypes;

/**
 * Constants related to the association document type.
 *
 */
public final class AssociationDoctype extends Doctype
{
  // ********************************************************* Constants & Enums

  /**
   * the associated document
   */
  public static final String DOCUMENT =
      "projectdoc.doctype.association.document";

  /**
   * Shared instance; equality is by the id "association" only, so any AssociationDoctype compares
   * equal to it.
   */
  public static final AssociationDoctype INSTANCE = new AssociationDoctype();

  // ********************************************************* Instance members

  // ****************************************************************** Methods

  // ----------------------------------------- Constructors, initialize and main

  public AssociationDoctype()
  {
    // This id is the value isNamed compares against, and equals and hashCode depend on it alone.
    super("association");
  }

  // ----------------------------------------------------- Get/is/has/set/add...


}
