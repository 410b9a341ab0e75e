package de.cytetix.projectdoc.atlassian.confluence.integration.comala.publisher;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if the current thread is an asynchronous Comala Publisher.
 */
public class ComalaPublisherHelper {

  // ********************************* Fields *********************************

  // -------------------------- OPERATION INTERNAL --------------------------

  /**
   * The key of the I18N value used to identify the Comala Publisher threads.
   */
  private static final String THREAD_NAME_KEY =
      "publishing.space-publishing.publishing";

  /**
   * A system property that, if set to 'true', is regarded as switch to skip all
   * interaction.
   */
  private static final String SYSTEM_PROPERTY_OFF =
      "de.cytetix.projectdoc.integration.comala.thread.skip";

  /**
   * A system property to specify the comma-separated list of explicit names to
   * identify a Comala Publisher thread.
   */
  private static final String SYSTEM_PROPERTY_THREAD_NAMES =
      "de.cytetix.projectdoc.integration.thread.names";

  // --------------------------------- LOGGING --------------------------------

  private static final Logger LOG =
      LoggerFactory.getLogger(ComalaPublisherHelper.class);

  // ******************************** Variables *******************************

  // --------------------------- CONFIGURATION INPUT ------------------------
  /**
   * The list of names to match against the thread name to check.
   */
  private final String[] comalaThreadNames;

  // ********************************* Setup **********************************

  /**
   * Default constructor using the specified I18n Bean to lookup the I18Ned
   * string of the Comala Publisher.
   *
   * @param i18n the I18n Bean to lookup a key into the thread name from.
   */
  public ComalaPublisherHelper(final I18NBean i18n) {
    this.comalaThreadNames = calcComalaThreadNames(i18n);
  }

  /**
   * Names are computed once per helper; changing the system property or locale later has no effect
   * on an existing instance.
   */
  private static String[] calcComalaThreadNames(final I18NBean i18n) {
    final String comalaThreadNamesSpec =
        System.getProperty(SYSTEM_PROPERTY_THREAD_NAMES);
    // A blank or unset property falls back to the single I18N-derived name, so the property fully
    // replaces the default rather than adding to it.
    if (StringUtils.isNotBlank(comalaThreadNamesSpec)) {
      return Utils.splitByComma(comalaThreadNamesSpec);
    } else {
      // The thread name must equal this text exactly, so a different locale of the I18N bean
      // yields a different expected name.
      return new String[] { "Long running task: "
          + i18n.getText(THREAD_NAME_KEY) };
    }
  }

  // --------------------------------- Methods --------------------------------

  /**
   * Returns {@code true} if the current thread is a thread as seen by the
   * Comala Publisher Plugin.
   *
   * @return {@code true} if the current thread is a thread of the Comala
   *         Publisher, {@code false} otherwise.
   */
  public boolean isPublishingThread() {
    final String actualName = Thread.currentThread().getName();
    return isPublishingThread(actualName);
  }

  /**
   * Returns {@code true} if the name is a thread as seen by the Comala
   * Publisher Plugin.
   *
   * @param actualName the actual name of the thread to check.
   * @return {@code true} if the name is the name of a thread of the Comala
   *         Publisher, {@code false} otherwise.
   */
  public boolean isPublishingThread(final String actualName) {
    // Only the exact lower-case string "true" switches detection off; "TRUE" or "yes" leave it on.
    // The property is read on every call, so it can be toggled at runtime.
    if ("true".equals((System.getProperty(SYSTEM_PROPERTY_OFF)))) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "The thread '{}' is not a Comala Publishing thread "
                + "since '{}' is 'false'.", actualName,
            SYSTEM_PROPERTY_OFF);
      }
      return false;
    } else {
      final boolean isMatch = matchThreadName(actualName);
      // The name list is joined only when debug logging is on, avoiding the cost otherwise.
      if (LOG.isDebugEnabled()) {
        final String notOr = isMatch ? "" : "not ";
        LOG.debug("The thread '{}' is {}a Comala Publishing thread "
            + "('{}') do(es) {}match).", actualName, notOr,
            Utils.toCommaList(Arrays.asList(comalaThreadNames)), notOr);
      }

      return isMatch;
    }
  }

  /**
   * Matching is exact and case-sensitive; a null name throws a NullPointerException unless the
   * list is empty.
   */
  private boolean matchThreadName(final String actualName) {
    for (final String comalaThreadName : comalaThreadNames) {
      if (actualName.equals(comalaThreadName)) {
        return true;
      }
    }
    return false;
  }
}
