/*
 * Contract for a cache of name references that is searched with a NameRefQuery.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.namerefs;

import java.util.List;

public interface NameRefCache
{
  List<NameRef> findNameRefs(NameRefQuery query);

  void addNameRef(NameRef nameRef);

  void clear();
}
