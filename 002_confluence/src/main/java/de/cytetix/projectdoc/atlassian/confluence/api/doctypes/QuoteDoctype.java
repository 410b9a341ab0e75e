package de.cytetix.projectdoc.atlassian.confluence.api.doctypes;

/**
 * Constants related to the quote document type.
 *
 */
public final class QuoteDoctype extends Doctype
{
  // ********************************************************* Constants & Enums

  /**
   * parent of the citation
   */
  public static final String PARENT =
      "projectdoc.doctype.common.parent";

  /**
   * the original source of the citation
   */
  public static final String EXTERNAL_REF =
      "projectdoc.doctype.quote.external-ref";
  
  /**
   * the authors of the citation
   */
  public static final String AUTHORS =
      "projectdoc.doctype.quote.authors";

  /**
   * Shared instance with the id "quote"; AUTHORS and EXTERNAL_REF are specific to this type, while
   * PARENT repeats the common key.
   */
  public static final QuoteDoctype INSTANCE = new QuoteDoctype();

  // ********************************************************* Instance members

  // ****************************************************************** Methods

  // ----------------------------------------- Constructors, initialize and main

  public QuoteDoctype()
  {
    // Id used by isNamed, equals and hashCode; getParentPropertyName would look up
    // "projectdoc.doctype.quote.parent" for it.
    super("quote");
  }

  // ----------------------------------------------------- Get/is/has/set/add...


}
