/*
 * Applies an entry limit and an idle expiry to an Atlassian managed cache, using a Configuration
 * fixed at construction. configure overwrites the maximum entry count only when the cache reports
 * no limit or a limit below 10000, so larger limits already in place are kept. It then sets
 * expire-after-access to the configured time to live and expire-after-write to Long.MAX_VALUE
 * days.
 */
package de.cytetix.projectdoc.atlassian.confluence.cache;

import com.atlassian.cache.ManagedCache;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures a cache.
 */
public class CacheConfigurator {
  private static final Logger LOG = LoggerFactory.getLogger(CacheConfigurator.class);

  private final Configuration configuration;

  public CacheConfigurator(final Configuration configuration) {
    super();
    this.configuration = configuration;
  }

  /**
   * Immutable holder of the entry limit and the access-based time to live with its unit.
   */
  public static final class Configuration {
    private final int maxEntries;
    private final long timeToLive;
    private final TimeUnit timeToLiveTimeUnit;

    public Configuration(final int maxEntries, final long timeToLive,
        final TimeUnit timeToLiveTimeUnit) {
      super();

      this.maxEntries = maxEntries;
      this.timeToLive = timeToLive;
      this.timeToLiveTimeUnit = timeToLiveTimeUnit;
    }
  }

  public void configure(final ManagedCache cache) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(
          "Configuring cache '{}': isLocal={}  isReplicateAsynchronously={}  isReplicateViaCopy={}  isFlushable={} ...",
          cache.getName(), cache.isLocal(), cache.isReplicateAsynchronously(),
          cache.isReplicateViaCopy(), cache.isFlushable());
    }

    final Integer currentMaxEntries = cache.currentMaxEntries();
    // For example, a cache reporting 5000 or no limit gets the configured value, even if that
    // value is smaller, while a cache reporting 20000 keeps its 20000.
    if (currentMaxEntries == null || currentMaxEntries < 10000) {
      cache.updateMaxEntries(configuration.maxEntries);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Updated cache '" + cache.getName() + "' max entries="
            + configuration.maxEntries);
      }
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Cache '{}' max entries is not updated since current value is already {}.",
            cache.getName(), currentMaxEntries);
      }
    }

    cache.updateExpireAfterAccess(configuration.timeToLive,
        configuration.timeToLiveTimeUnit);

    // Long.MAX_VALUE days means the age since writing never discards an entry; only idle time and
    // the entry limit remain.
    cache.updateExpireAfterWrite(Long.MAX_VALUE, TimeUnit.DAYS);
    if (LOG.isDebugEnabled()) {
      LOG.debug(
          "Cache '{}' has no discard limit for its entries: updateExpireAfterAccess={} {}  updateExpireAfterWrite={} {}.",
          cache.getName(), configuration.timeToLive,
          configuration.timeToLiveTimeUnit, Long.MAX_VALUE, TimeUnit.DAYS);
    }
  }
}
