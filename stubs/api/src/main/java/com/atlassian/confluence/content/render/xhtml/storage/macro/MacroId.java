/* Stand-in for Confluence's MacroId (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.content.render.xhtml.storage.macro;

/**
 * The id of a macro (<code>ac:macro-id</code>).
 */
public final class MacroId
{
  private final String id;

  private MacroId(final String id)
  {
    this.id = id;
  }

  public static MacroId fromString(final String id)
  {
    return new MacroId(id);
  }

  public String getId()
  {
    return id;
  }

  @Override
  public boolean equals(final Object object)
  {
    return object instanceof MacroId && id.equals(((MacroId) object).id);
  }

  @Override
  public int hashCode()
  {
    return id.hashCode();
  }

  @Override
  public String toString()
  {
    return id;
  }
}
