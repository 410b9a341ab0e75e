/* Stand-in for Confluence's TinyUrl (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.pages;

import java.math.BigInteger;
import java.util.Base64;

/**
 * The short identifier of a page, made from its id.
 */
public class TinyUrl
{
  // ********************************* Fields *********************************

  private final String identifier;

  // ****************************** Initializers ******************************

  public TinyUrl(final AbstractPage page)
  {
    this.identifier = Base64.getUrlEncoder().withoutPadding().encodeToString(
        BigInteger.valueOf(page.getId()).toByteArray());
  }

  // ********************************* Methods ********************************

  /**
   * Returns the id of the page in URL-safe Base64.
   */
  public String getIdentifier()
  {
    return identifier;
  }
}
