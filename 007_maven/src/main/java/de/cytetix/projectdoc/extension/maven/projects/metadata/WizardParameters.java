package de.cytetix.projectdoc.extension.maven.projects.metadata;

/**
 * Constants defining the parameters used in the creation wizard.
 */
public class WizardParameters
{
  /**
   * Name of the wizard parameter that requests an unversioned title.
   */
  public final static String CREATE_UNVERSION_TITLE =
      "projectdoc-create-unversionedTitle";
}
