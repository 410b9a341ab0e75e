/*
 * Copies one conversion-context property from a source context to a target context. The property
 * is addressed either by a PropertyName, which supplies its context key, or by a raw key.
 * CopyConversionContextHelper uses the string form for every property it carries into a child
 * context.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space.constants;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to work with or move context properties.
 */
final class ContextPropertyUtils {
  private static final Logger LOG =
      LoggerFactory.getLogger(ContextPropertyUtils.class);

  private ContextPropertyUtils() {
    // nothing to do
  }

  static boolean copyProperty(final ConversionContext sourceContext,
      final ConversionContext targetContext, final PropertyName name) {
    final String key = name.getContextKey();
    return copyProperty(sourceContext, targetContext, key);
  }

  static boolean copyProperty(final ConversionContext sourceContext,
      final ConversionContext targetContext, final String key) {
    // A null value counts as unset: nothing is written, so any value the target already holds
    // stays, and false is returned. Otherwise the same object is set on the target and true is
    // returned.
    final Object value = sourceContext.getProperty(key);
    if (value != null) {
      targetContext.setProperty(key, value);

      if (LOG.isDebugEnabled()) {
        LOG.debug("  Property {} is set to: {}", key, value);
      }
      return true;
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("  Property {} is unset.", key);
    }
    return false;
  }

}
