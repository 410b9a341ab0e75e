/* Stand-in for Confluence's BlueprintIllegalArgumentException (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.plugins.createcontent.api.exceptions;

public class BlueprintIllegalArgumentException extends Exception
{
  private static final long serialVersionUID = 1L;
}
