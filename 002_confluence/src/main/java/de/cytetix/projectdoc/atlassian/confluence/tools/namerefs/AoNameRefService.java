/*
 * Implements the name reference service by passing every call unchanged to the injected store.
 * Transactions come from the @Transactional annotation on the service interface, not from this
 * class.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.namerefs;

import java.util.List;

public class AoNameRefService implements NameRefService
{
  private final NameRefStore nameRefStore;

  public AoNameRefService(NameRefStore nameRefStore)
  {
    this.nameRefStore = nameRefStore;
  }

  @Override
  public void store(NameRef ref)
  {
    nameRefStore.store(ref);
  }

  @Override
  public boolean delete(long documentId)
  {
    return nameRefStore.delete(documentId);
  }

  @Override
  public List<NameRef> find(NameRefQuery query)
  {
    return nameRefStore.find(query);
  }

  @Override
  public void clearAllNameRefs()
  {
    nameRefStore.clearAllNameRefs();
  }
}
