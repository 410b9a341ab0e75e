/* Stand-in for Confluence's ElementIdCreator (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml;

/**
 * Creates element ids that are unique within one rendered page.
 */
public interface ElementIdCreator
{
  /**
   * @return a new id.
   */
  String generateId();

  /**
   * @return an id made from the base, made unique if the base was used before.
   */
  String generateId(String base);
}
