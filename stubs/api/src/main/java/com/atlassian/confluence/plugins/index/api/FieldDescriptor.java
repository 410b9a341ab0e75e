/* Stand-in for Confluence's FieldDescriptor (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.index.api;

/**
 * A field an extractor adds to the index document of a searchable object.
 */
public class FieldDescriptor
{
  // ********************************* Types **********************************

  /**
   * Whether the value is stored in the index.
   */
  public enum Store
  {
    YES, NO
  }

  /**
   * How the value is indexed.
   */
  public enum Index
  {
    /**
     * Only ANALYZED here; the host's enum also has NO and NOT_ANALYZED.
     */
    ANALYZED
  }

  // ********************************* Fields *********************************

  private final String name;

  private final String value;

  private final Store store;

  private final Index index;

  // ****************************** Constructors ******************************

  public FieldDescriptor(final String name, final String value, final Store store,
      final Index index)
  {
    this.name = name;
    this.value = value;
    this.store = store;
    this.index = index;
  }

  // ********************************* Methods ********************************

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }

  public Store getStore()
  {
    return store;
  }

  public Index getIndex()
  {
    return index;
  }
}
