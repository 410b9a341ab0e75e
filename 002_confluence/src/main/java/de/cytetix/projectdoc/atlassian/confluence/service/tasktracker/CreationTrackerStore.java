/*
 * Persists the references of running creation tasks for each space as one comma-separated string
 * in Bandana, stored under the space key, with each entry written as "user:task". Starting a task
 * appends its entry, ending a task removes it, and reading splits the string and parses it back
 * into TaskReference objects. Each operation runs inside the transaction template, so the read and
 * the following write of the string happen in one callback.
 */
package de.cytetix.projectdoc.atlassian.confluence.service.tasktracker;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreationTrackerStore implements CreationTrackerStoreService
{
  // ********************************* Fields *********************************

  /**
   * Access to the logging framework.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(CreationTrackerStore.class);

  private final TransactionTemplate transactionTemplate;
  private final BandanaManager bandanaManager;

  // ****************************** Initializer *******************************

  public CreationTrackerStore(final TransactionTemplate transactionTemplate,
      final BandanaManager bandanaManager)
  {
    this.transactionTemplate = transactionTemplate;
    this.bandanaManager = bandanaManager;
  }

  // ****************************** Inner Classes *****************************

  private final class ReaderTransactionCallback
      implements TransactionCallback<List<TaskReference>>
  {
    /**
     * Space key whose stored entries are read; it also becomes the space key of each parsed
     * reference.
     */
    private final String key;

    private ReaderTransactionCallback(final String key)
    {
      this.key = key;
    }

    @Override
    public List<TaskReference> doInTransaction()
    {
      final Object storedValue = bandanaManager
          .getValue(TaskTrackerBandanaContext.INSTANCE, key);
      // A missing or non-string stored value yields an empty list.
      final List<TaskReference> ids = new ArrayList<>();
      if (storedValue instanceof String)
      {
        for (final String token : Utils.splitByComma((String) storedValue))
        {
          // Malformed tokens parse to null and are dropped, so one bad entry does not hide the
          // others.
          final TaskReference id = parse(key, token);
          if (id != null)
          {
            ids.add(id);
          }
        }
      }

      return ids;
    }

    private TaskReference parse(final String spaceKey, final String token)
    {
      final int index = token.indexOf(':');
      // Rejects a token with no colon or with nothing after it, so "u1" and "u1:" fail. "u1:t7"
      // splits at index 2 into user "u1" and task "t7". Only the first colon splits the token, so
      // any further colons stay in the task id.
      if (index == -1 || token.length() <= index + 1)
      {
        if (LOG.isWarnEnabled())
        {
          LOG.warn(
              "Cannot parse task identifier for space '{}' and token '{}'.",
              spaceKey, token);
        }
        return null;
      }

      final String userId = token.substring(0, index);
      final String taskId = token.substring(index + 1);

      final TaskReference ref = new TaskReference(userId, spaceKey, taskId);
      return ref;
    }
  }

  // ********************************* Methods ********************************

  // --- interface ------------------------------------------------------------

  @Override
  public void signalTaskStart(final TaskReference taskReference)
  {
    transactionTemplate.execute(() -> {
      final String key = taskReference.createKey();
      Object storedValue =
          bandanaManager.getValue(TaskTrackerBandanaContext.INSTANCE, key);
      final String value = taskReference.createValue();
      // An existing string gets the new entry appended after a comma, so "u1:t7" plus "u2:t9"
      // becomes "u1:t7,u2:t9". No duplicate check is made, so a task started twice appears twice.
      if (storedValue instanceof String)
      {
        final String newValue = (String) storedValue + ',' + value;
        bandanaManager
            .setValue(TaskTrackerBandanaContext.INSTANCE, key, newValue);
      }
      else
      {
        bandanaManager.setValue(TaskTrackerBandanaContext.INSTANCE, key, value);
      }
      return "success";
    });
  }

  @Override
  public void signalTaskEnd(final TaskReference taskReference)
  {
    transactionTemplate.execute(new TransactionCallback<String>()
    {
      @Override
      public String doInTransaction()
      {
        final String key = taskReference.createKey();
        Object storedValue = fetchValueWithRetry(key);
        final String value = taskReference.createValue();
        // When the stored string is exactly this entry, the whole key is removed instead of an
        // emptied string being stored.
        if (value.equals(storedValue))
        {
          bandanaManager.removeValue(TaskTrackerBandanaContext.INSTANCE, key);
        }
        else if (storedValue instanceof String)
        {
          final String storedValueString = (String) storedValue;

          final String newValue =
              removeTokenFromTokenSequence(value, storedValueString);
          bandanaManager
              .setValue(TaskTrackerBandanaContext.INSTANCE, key, newValue);
        }
        else
        {
          // If there is still no string after the retries, the store is left unchanged and the
          // callback reports failure.
          return "failed";
        }
        return "success";
      }

      private Object fetchValueWithRetry(final String key)
      {
        Object value = null;
        try
        {
          // Counts from 1 to 9, so there are up to nine reads with a one-second pause after each
          // empty one, about nine seconds at most before giving up with null.
          for (int i = 1; i < 10; i++)
          {
            value =
                bandanaManager.getValue(TaskTrackerBandanaContext.INSTANCE, key);
            if (value != null)
            {
              return value;
            }
            Thread.sleep(1000);
          }
        }
        catch (final Exception e)
        {
          // No harm done? *g*
        }

        // An exception while reading or sleeping ends the loop and returns the last value read,
        // which can only be null at that point.
        return value;
      }

      private String removeTokenFromTokenSequence(final String value,
          final String storedValueString)
      {
        final StringBuilder buffer =
            new StringBuilder(storedValueString.length());
        // Every token equal to the entry is dropped, so duplicates from repeated starts go at
        // once. Removing "u2:t9" from "u1:t7,u2:t9,u3:t1" leaves "u1:t7,u3:t1".
        for (final String token : Utils.splitByComma(storedValueString))
        {
          if (!value.equals(token))
          {
            buffer.append(token).append(',');
          }
        }
        if (buffer.length() > 0)
        {
          // Strips the trailing comma the loop leaves behind; when no token remains, the result is
          // empty.
          buffer.setLength(buffer.length() - 1);
        }

        final String newValue = buffer.toString();
        return newValue;
      }
    });
  }

  @Override
  public List<TaskReference> fetchTaskReferences(final String spaceKey)
  {
    final List<TaskReference> references =
        transactionTemplate.execute(new ReaderTransactionCallback(spaceKey));
    return references;
  }
}
