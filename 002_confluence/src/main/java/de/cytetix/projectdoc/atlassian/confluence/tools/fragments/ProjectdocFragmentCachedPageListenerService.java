/*
 * Declares the four page lifecycle callbacks (create, update, restore and trash) through which the
 * fragment and reference caches follow Confluence page changes.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.fragments;

import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;

/**
 * Listens to changes in a page and updates cached refs.
 */
public interface ProjectdocFragmentCachedPageListenerService
{
  void onPageCreated(PageCreateEvent event);

  void onPageUpdate(PageUpdateEvent event);

  void onPageRestore(PageRestoreEvent event);

  void onPageDelete(PageTrashedEvent event);
}
