/* Stand-in for Confluence's Macro (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.macro;

public interface Macro
{
  public enum BodyType
  {
  }

  public enum OutputType
  {
  }
}
