package de.cytetix.projectdoc.atlassian.confluence.query;

/**
 * Defines fixed labels for the projectdoc platform.
 * 
 */
public final class ProjectdocLabels
{
  // *************************************************************************
  // Constants
  // *************************************************************************

  /**
   * The key of the main label that segregates ProjectDoc documents from other
   * documents in Confluence.
   */
  public static final String PROJECTDOC_LABEL_KEY = "projectdoc";

  // *************************************************************************
  // Constructors and finalizer
  // *************************************************************************

  private ProjectdocLabels()
  {
    // no instances.
  }
}
