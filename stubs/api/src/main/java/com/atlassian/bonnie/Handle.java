/* Stand-in for the Atlassian platform's Handle (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.bonnie;

/**
 * Names a searchable object by its class and id; its text form is {@code className-id}.
 */
public class Handle
{
  private final String className;

  private final long id;

  public Handle(final String className, final long id)
  {
    this.className = className;
    this.id = id;
  }

  @Override
  public String toString()
  {
    return className + "-" + id;
  }
}
