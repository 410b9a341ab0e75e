package de.cytetix.projectdoc.atlassian.confluence.api.doctypes;

/**
 * Constants related to the glossary entry document type.
 *
 */
public final class GlossaryItemDoctype extends Doctype
{
  // ********************************************************* Constants & Enums

  /**
   * parent of the glossary entry
   */
  public static final String PARENT =
      "projectdoc.doctype.common.parent";

  /**
   * Shared instance with the id "glossary-item"; the hyphen is part of the id and must match
   * exactly.
   */
  public static final GlossaryItemDoctype INSTANCE =
      new GlossaryItemDoctype();

  // ********************************************************* Instance members

  // ****************************************************************** Methods

  // ----------------------------------------- Constructors, initialize and main

  public GlossaryItemDoctype()
  {
    // This id is also what getParentPropertyName would build into
    // "projectdoc.doctype.glossary-item.parent" if called with it.
    super("glossary-item");
  }

  // ----------------------------------------------------- Get/is/has/set/add...


}
