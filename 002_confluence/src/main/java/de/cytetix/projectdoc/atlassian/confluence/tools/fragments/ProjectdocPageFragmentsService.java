/*
 * Contract for a combined fragment cache and page reference graph. It covers lookup of cached
 * content, storing fragments and replacing a page's references. It also covers invalidation of a
 * page and the pages that transclude it, of everything a page transcludes, or of everything at
 * once.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragments;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.Content;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.TranscludingContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.refs.PageWithTargetingRefs;

import java.util.Collection;

import javax.annotation.CheckForNull;

/**
 * Keeps track of page refs and their fragments.
 */
public interface ProjectdocPageFragmentsService
{
  void clearFragmentsFor(long pageId);

  void clearFragmentsTransitivelyFor(long pageId);

  void removePage(long pageId);

  /**
   * Null signals a cache miss for this id and context.
   */
  @CheckForNull
  Content fetchContent(PageFragmentId id, TranscludingContext context);

  void addContent(PageFragment fragment);

  void replacePage(PageWithTargetingRefs pageRefs);

  void replacePageAndUpdateFragments(PageFragments fragments);

  @Override
  String toString();

  Collection<PageFragment> getAllPageFragments();

  void clearCaches();
}
