/*
 * Contract for reading and rewriting page references in both directions: PageRefs lists who refers
 * to a page, and PageWithTargetingRefs lists what a page refers to. ActiveObjects runs each call
 * in a transaction.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.refs;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.Map;

@Transactional
public interface ProjectdocPageReferenceService
{
  PageRefs fetchRefsToPage(final long pageId) throws ReferenceException;

  PageWithTargetingRefs fetchRefsFromPage(final long pageId)
      throws ReferenceException;

  void remove(final long pageId) throws ReferenceException;

  void replace(final PageWithTargetingRefs pageRefs) throws ReferenceException;

  void replace(final PageRefs pageRefs) throws ReferenceException;

  Map<Long, PageRefs> fetchAll();

  void clearCache();
}
