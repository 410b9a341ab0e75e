/* Stand-in for Confluence's Modification (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.core;

public class Modification extends Exception
{
  private static final long serialVersionUID = 1L;
}
