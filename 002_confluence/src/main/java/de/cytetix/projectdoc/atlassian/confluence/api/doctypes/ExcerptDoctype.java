package de.cytetix.projectdoc.atlassian.confluence.api.doctypes;

/**
 * Constants related to the excerpt document type.
 *
 */
public final class ExcerptDoctype extends Doctype
{
  // ********************************************************* Constants & Enums

  /**
   * parent of the excerpt
   */
  public static final String PARENT =
      "projectdoc.doctype.common.parent";

  /**
   * Shared instance with the id "excerpt".
   */
  public static final ExcerptDoctype INSTANCE = new ExcerptDoctype();

  // ********************************************************* Instance members

  // ****************************************************************** Methods

  // ----------------------------------------- Constructors, initialize and main

  public ExcerptDoctype()
  {
    // Id used by isNamed, equals and hashCode.
    super("excerpt");
  }

  // ----------------------------------------------------- Get/is/has/set/add...


}
