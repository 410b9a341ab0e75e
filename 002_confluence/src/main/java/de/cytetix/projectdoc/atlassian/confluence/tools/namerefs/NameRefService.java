/*
 * Name reference operations; @Transactional makes ActiveObjects wrap each implementation call in a
 * transaction.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.namerefs;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

@Transactional
public interface NameRefService
{
  void store(NameRef ref);

  boolean delete(long documentId);

  List<NameRef> find(NameRefQuery query);

  void clearAllNameRefs();
}
