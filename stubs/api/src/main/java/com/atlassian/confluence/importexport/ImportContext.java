/* Stand-in for Confluence's ImportContext (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.importexport;

/**
 * What an import was about: one space (its key) or the whole site, and whether
 * the index is to be rebuilt.
 */
public class ImportContext
{
  // ********************************* Fields *********************************

  private final String spaceKeyOfSpaceImport;

  private final boolean rebuildIndex;

  // ****************************** Initializers ******************************

  /**
   * @param spaceKeyOfSpaceImport the key of the imported space, {@code null}
   *          for a site import.
   * @param rebuildIndex whether the index is to be rebuilt.
   */
  public ImportContext(final String spaceKeyOfSpaceImport,
      final boolean rebuildIndex)
  {
    this.spaceKeyOfSpaceImport = spaceKeyOfSpaceImport;
    this.rebuildIndex = rebuildIndex;
  }

  // ********************************* Methods ********************************

  public String getSpaceKeyOfSpaceImport()
  {
    return spaceKeyOfSpaceImport;
  }

  public boolean isRebuildIndex()
  {
    return rebuildIndex;
  }
}
