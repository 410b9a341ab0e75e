/*
 * Holds shared string keys for context entries, page attributes and the POM reference form
 * parameter; the POM reference key is read by the space context provider and the space creation
 * listener.
 */
package de.cytetix.projectdoc.extension.maven.projects;

public class Constants
{
  public static final String POM_KEY = "de.cytetix.projectdoc.projects.pom";

  public static final String BUILDMETADATA_KEY =
      "de.cytetix.projectdoc.projects.buildmetadata";

  public static final String FORM_PARAMETER_POM_REF = "projectdoc.doctype.pom.reference";

  public static final String KEY_PROJECT_AS_JSON = "projectdoc.context.projectAsJSON";

  public static final String KEY_ERROR_INSTANCE = "projectdoc.context.error.instance";

  public static final String KEY_ERROR_MESSAGE = "projectdoc.context.error.message";

  public static final String KEY_CURRENT_VERSION_HOMEPAGE = "projectdoc.pages.version";

  /**
   * Private so the class serves only as a holder of static keys.
   */
  private Constants()
  {
    // ignore
  }
}
