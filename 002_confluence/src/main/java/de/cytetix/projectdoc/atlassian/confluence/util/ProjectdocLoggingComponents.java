package de.cytetix.projectdoc.atlassian.confluence.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of log components for log configuration.
 */
public final class ProjectdocLoggingComponents
{
  /**
   * Name of the log to print performance debug information to.
   */
  public static final String LOG_PERFORMANCE =
      "de.cytetix.projectdoc.performance";

  /**
   * Per-user performance log; messages go to a child logger named by appending the user name, so
   * one user's output can be enabled alone.
   */
  public static final String LOG_PERFORMANCE_PERSONALIZED =
      "de.cytetix.projectdoc.performance.personalized";

  /**
   * Prefix for loggers from getHealthCheckLog; the caller's name is appended directly, so the
   * trailing dot separates the two.
   */
  private static final String LOG_HEALTH_CHECK_PREFIX =
      "de.cytetix.projectdoc.healthCheck.";

  public static final String LOG_PERFORMANCE_JSOUP =
      "de.cytetix.projectdoc.performance.parsing.jsoup";

  public static final String LOG_PERFORMANCE_CACHING =
      "de.cytetix.projectdoc.performance.storage.cache";

  private static final Logger PERFORMANCE_LOG =
      LoggerFactory.getLogger(LOG_PERFORMANCE);

  private static final Logger PERFORMANCE_LOG_PERSONALIZED =
      LoggerFactory.getLogger(LOG_PERFORMANCE_PERSONALIZED);

  /**
   * Cache of per-user loggers keyed by full logger name. Plain HashMap guarded by synchronizing on
   * the map itself, shared by all threads calling logPerformanceOnDebug.
   */
  private static final Map<String, Logger> personalizedLoggerMap =
      new HashMap<String, Logger>();

  public static final Logger PERFORMANCE_JSOUP_LOG =
      LoggerFactory.getLogger(LOG_PERFORMANCE_JSOUP);

  public static final Logger PERFORMANCE_CACHING_LOG =
      LoggerFactory.getLogger(LOG_PERFORMANCE_CACHING);

  public static final String LOG_PERSISTENCE_EVENTS =
      "de.cytetix.projectdoc.persistence.events";

  public static final Logger PERSISTENCE_EVENTS_LOG =
      LoggerFactory.getLogger(LOG_PERSISTENCE_EVENTS);

  public static final String LOG_EVENTING_NAMEREFS =
      "de.cytetix.projectdoc.eventing.nameRefs";

  public static final Logger EVENTING_NAMEREFS_LOG =
      LoggerFactory.getLogger(LOG_EVENTING_NAMEREFS);

  /**
   * Hidden constructor.
   */
  private ProjectdocLoggingComponents()
  {
  }

  /**
   * Returns a new logger by name.
   *
   * @param loggerName the name of the logger to obtain.
   * @return the new logger.
   */
  public static Logger getHealthCheckLog(final String loggerName)
  {
    // An empty name yields a logger named with a trailing dot.
    return LoggerFactory.getLogger(LOG_HEALTH_CHECK_PREFIX + loggerName);
  }

  /**
   * Checks if the logger is enabled at debug level.
   *
   * @return {@code true} if one of the performance loggers are at DEBUG level.
   */
  public static boolean isDebugEnabled()
  {
    // True if either the general or the personalized performance logger is at DEBUG; callers may
    // use this to skip building costly messages.
    return PERFORMANCE_LOG.isDebugEnabled()
        || PERFORMANCE_LOG_PERSONALIZED.isDebugEnabled();
  }

  /**
   * Specialization of {@link #logPerformanceOnDebug(Logger, Map, ConversionContext, String)} that adds information on the parameters used in macros.
   *
   * @param parameters the parameters of macros. For non-macro calls, pass {@link Collections#EMPTY_MAP} or use {@link #logPerformanceOnDebug(ConversionContext, String)}.
   * @param context the conversion context.
   * @param message the message to log.
   */
  public static void logPerformanceOnDebug(
      final Map<String, String> parameters, final ConversionContext context,
      final String message)
  {
    // The personalized log is written only for an authenticated user; anonymous calls go only to
    // the general performance log.
    final ConfluenceUser confluenceUser =
        AuthenticatedUserThreadLocal.get();
    if (null != confluenceUser
        && PERFORMANCE_LOG_PERSONALIZED.isDebugEnabled())
    {
      // For example, user "jdoe" gives the logger
      // "de.cytetix.projectdoc.performance.personalized.jdoe".
      final String loggerKey =
          LOG_PERFORMANCE_PERSONALIZED + "." + confluenceUser.getName();
      final Logger logger;
      synchronized (personalizedLoggerMap)
      {
        if (personalizedLoggerMap.containsKey(loggerKey))
        {
          logger = personalizedLoggerMap.get(loggerKey);
        }
        else
        {
          logger = LoggerFactory.getLogger(loggerKey);
          // The cache is bounded at five entries by dropping all of them when full, rather than
          // evicting one; a sixth user empties the map and starts over.
          if (personalizedLoggerMap.size() >= 5)
          {
            personalizedLoggerMap.clear();
          }
          personalizedLoggerMap.put(loggerKey, logger);
        }
      }
      logPerformanceOnDebug(logger, parameters, context, message);
    }

    // Checked independently, so with both loggers enabled the same message is logged twice, once
    // per logger.
    if (PERFORMANCE_LOG.isDebugEnabled())
    {
      logPerformanceOnDebug(PERFORMANCE_LOG, parameters, context, message);
    }
  }

  /**
   * Creates a combined message and logs it on debug level.
   *
   * @param logger the logger to log against.
   * @param parameters the parameters of macros.
   * @param context the conversion context.
   * @param message the message to log.
   */
  private static void logPerformanceOnDebug(final Logger logger,
      final Map<String, String> parameters,
      final ConversionContext context, final String message)
  {
    // Without an entity there is no id or title to report, so nothing is logged.
    final ContentEntityObject entity = context.getEntity();
    if (entity != null)
    {
      final String displayTitle = entity.getDisplayTitle();
      final long id = entity.getId();
      final String macroName = context.getPropertyAsString("macroName");
      final String identifyingParams = calcIdentifyingParams(parameters);
      // identifyingParams is passed as an argument, so a parameter value containing '%' is
      // printed as is.
      final String logMessage =
          String.format("[%s] %s [%s]%s: %s", id,
              displayTitle, macroName, identifyingParams, message);
      logger.debug(logMessage);
    }
  }

  /**
   * Joins the parameters relevant in differentiating macro calls on the same
   * page.
   *
   * @param parameters the parameters of calls.
   * @return the string to add to the log message.
   */
  private static String calcIdentifyingParams(
      final Map<String, String> parameters)
  {
    final StringBuilder buffer = new StringBuilder(128);
    // Order here fixes the order in the message; only non-blank values appear, e.g. "
    // doctype=topic names=x" never, always " names=x doctype=topic".
    addParameter(parameters, buffer, "property");
    addParameter(parameters, buffer, "names");
    addParameter(parameters, buffer, "doctype");
    addParameter(parameters, buffer, "document");
    addParameter(parameters, buffer, "property-name");

    final String identifyingParams = buffer.toString();
    return identifyingParams;
  }

  /**
   * Adds a single parameter to the message for macro calls on the same page.
   *
   * @param parameters the parameters of the call.
   * @param buffer the buffer of the string to append to the message.
   * @param parameterName the name of the parameter.
   */
  private static void addParameter(final Map<String, String> parameters,
      final StringBuilder buffer, final String parameterName)
  {
    // The map must be non-null; a missing key gives null, which isNotBlank rejects.
    final String value = parameters.get(parameterName);
    if (StringUtils.isNotBlank(value))
    {
      buffer.append(' ').append(parameterName).append('=').append(value);
    }
  }

  /**
   * Specialization of {@link #logPerformanceOnDebug(Map, ConversionContext, String)} that does not add parameters. Use that version if a macro is
   * called.
   *
   * @param context the conversion context.
   * @param message the message to log.
   */
  public static void logPerformanceOnDebug(
      final ConversionContext context, final String message)
  {
    // Raw empty map; it is immutable, which is fine because it is only read.
    logPerformanceOnDebug(Collections.EMPTY_MAP, context, message);
  }

  /**
   * Logs a message with performance data on a logger on debug level.
   *
   * @param logger the logger to log against.
   * @param startTimeInMs the start time of an action in milliseconds.
   */
  public static void logPerformanceOnDebug(final Logger logger,
      final long startTimeInMs)
  {
    // Elapsed wall-clock time in ms; the message text assumes the timed action was a cache miss.
    logger.debug("Cache miss access time: {} ms",
        (System.currentTimeMillis() - startTimeInMs));
  }

  /**
   * Logs a message with performance data on a logger on debug level that
   * reflects an average based on the item size.
   *
   * @param logger the logger to log against.
   * @param startTimeInMs the start time of an action in milliseconds.
   * @param itemCount the number of items processed.
   */
  public static void logPerformanceOnDebug(final Logger logger,
      final long startTimeInMs, final int itemCount)
  {
    // Guards the division below; with itemCount 4 and 100 ms elapsed, 25 ms is logged. Integer
    // division truncates, so under 1 ms per item logs 0.
    if (itemCount > 0)
    {
      logger.debug("Cache miss access time: {} ms",
          ((System.currentTimeMillis() - startTimeInMs) / itemCount));
    }
    else
    {
      logger.debug("Cache miss with no item count of zero: {} ms",
          (System.currentTimeMillis() - startTimeInMs));
    }
  }
}
