/*
 * Decides whether the current thread should have its persistence events skipped, by reading a
 * comma-separated list of thread names from a system property on every call.
 */
package de.cytetix.projectdoc.atlassian.confluence.persistence;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PreventBulkEvents
{
  private static final Logger LOG =
      LoggerFactory.getLogger(PreventBulkEvents.class);

  private static final String SYSTEM_PROPERTY_OFF =
      "de.cytetix.projectdoc.eventing.threads.skipList";

  static boolean isBulkEventsThread()
  {
    final String threadNamesString =
        System.getProperty(SYSTEM_PROPERTY_OFF);

    // An unset or blank property means no thread is ever treated as a bulk-events thread.
    if (StringUtils.isNotBlank(threadNamesString))
    {
      final String actualName = Thread.currentThread().getName();

      if (LOG.isDebugEnabled())
      {
        LOG.debug(
            "Start testing thread '{}' for being a bulk events thread by checking the system property '{}' ...",
            actualName, SYSTEM_PROPERTY_OFF);
      }

      // The property is read and split again on each call, so a change to it applies to the next
      // event.
      final String[] threadNames = Utils.splitByComma(threadNamesString);
      for (final String currentName : threadNames)
      {
        // Matching is exact and case-sensitive: with "worker-1,worker-2" set, only threads named
        // exactly "worker-1" or "worker-2" are listed.
        if (currentName.equals(actualName))
        {
          if (LOG.isDebugEnabled())
          {
            LOG.debug(
                "The thread '{}' is a listed bulk events thread by the system property '{}'.",
                actualName, SYSTEM_PROPERTY_OFF);
          }
          return true;
        }
      }

      // The full configured list is logged only when no name matched, to help with mistyped thread
      // names.
      if (LOG.isDebugEnabled())
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug(
              "The thread '{}' is not listed as a bulk events thread by the system property '{}'. Configured threads are: {}",
              actualName, SYSTEM_PROPERTY_OFF, Arrays.toString(threadNames));
        }
      }
    }
    return false;
  }
}
