package de.cytetix.projectdoc.atlassian.confluence.tools.fragments.store;

/**
 * Stores page fragments in the database to speed up transclusion.
 */
public interface ProjectdocPageFragmentCacheService
    extends
      ProjectdocInternalPageFragmentCacheService
{
  // ////////////////////////////////////////////////////////////////////////
  // CONSTANTS

  static final String PD_ACCESS_STRATEGY =
      "de.cytetix.projectdoc.admin.caching.fragments.accessStrategy";

  // ////////////////////////////////////////////////////////////////////////
  // PUBLIC

  /**
   * Triggers the configuration of the database service to ensure that the
   * database table matches the object model in {@link AoPageFragment}.
   */
  void configure();

  // ////////////////////////////////////////////////////////////////////////
}
