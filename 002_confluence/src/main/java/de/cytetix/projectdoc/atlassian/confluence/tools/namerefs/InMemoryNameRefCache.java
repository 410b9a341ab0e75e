/*
 * Keeps name references in a HashSet and answers queries by scanning every entry with
 * NameRefQuery.isMatch. NameRef equality uses only the document id, so adding a second ref for a
 * document already cached leaves the first one in place.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.namerefs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class InMemoryNameRefCache implements NameRefCache
{
  private final Collection<NameRef> nameRefs = new HashSet<NameRef>(32);

  protected InMemoryNameRefCache()
  {
  }

  public static NameRefCache create()
  {
    return new InMemoryNameRefCache();
  }

  @Override
  public List<NameRef> findNameRefs(NameRefQuery query)
  {
    final List<NameRef> result = new ArrayList<NameRef>(32);
    for (NameRef nameRef : nameRefs)
    {
      if (query.isMatch(nameRef))
      {
        result.add(nameRef);
      }
    }
    return result;
  }

  @Override
  public void addNameRef(NameRef nameRef)
  {
    if (nameRef != null)
    {
      nameRefs.add(nameRef);
    }
  }

  @Override
  public void clear()
  {
    nameRefs.clear();
  }

  @Override
  public String toString()
  {
    return nameRefs.toString();
  }
}
