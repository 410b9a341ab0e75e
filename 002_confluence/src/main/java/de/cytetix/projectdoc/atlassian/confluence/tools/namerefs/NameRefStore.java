/*
 * Persistence contract for name references, keyed by document id, used behind the service.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.namerefs;

import java.util.List;

public interface NameRefStore
{
  void store(NameRef ref);

  boolean delete(long documentId);

  List<NameRef> find(NameRefQuery query);

  void clearAllNameRefs();
}
