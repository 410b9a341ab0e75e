package de.cytetix.projectdoc.extension.webapi.rest.docs;

import de.cytetix.projectdoc.atlassian.confluence.tools.query.DocumentHandler;

/**
 * A document handler for the REST API.
 */
public interface WebApiDocumentHandler extends DocumentHandler
{
  /**
   * Sets the sublist parameters used to fetch the list of search results.
   * 
   * @param parameters the sublist parameters to use.
   */
  void setSublistParameters(SublistParameters parameters);

  // **********************************************************************
  // ****                                                              ****
  // **** I n n e r  C l a s s e s                                    ****
  // ****                                                              ****
  // **********************************************************************

  /**
   * The parameters to identify a sublist.
   */
  static final class SublistParameters
  {
    // ********************************************************************
    // ****                                                            ****
    // **** A t t r i b u t e s                                       ****
    // ****                                                            ****
    // ********************************************************************

    /**
     * The total number of results.
     */
    private final int entitiesCount;

    /**
     * The start result index stored in the sublist.
     */
    private final int startIndex;

    /**
     * The maximum number of elements stored in the sublist.
     */
    private final int pageSize;

    // ********************************************************************
    // ****                                                            ****
    // **** C o n s t r u c t o r s                                   ****
    // ****                                                            ****
    // ********************************************************************

    /**
     * Default constructor.
     * 
     * @param entitiesCount the total number of result.
     * @param startIndex the index where the list starts.
     * @param pageSize the maximum number of results in the list.
     */
    /* default */SublistParameters(final int entitiesCount, final int startIndex,
        final int pageSize)
    {
      // Values are stored as given; no range check is done, so a negative index or page size
      // passes through unchanged.
      this.entitiesCount = entitiesCount;
      this.startIndex = startIndex;
      this.pageSize = pageSize;
    }

    // ********************************************************************
    // ****                                                            ****
    // **** Business Methods                                          ****
    // ****                                                            ****
    // ********************************************************************

    /**
     * Returns the total number of elements that match the search.
     * 
     * @return the total number of elements.
     */
    public int getEntitiesCount()
    {
      return entitiesCount;
    }

    /**
     * Returns the index of the first element in the list of all results.
     * 
     * @return the index of the first element of the sublist.
     */
    public int getStartIndex()
    {
      return startIndex;
    }

    /**
     * Returns the number of elements stored in the sublist.
     * 
     * @return the number of elements in the sublist.
     */
    public int getPageSize()
    {
      return pageSize;
    }
  }
}
