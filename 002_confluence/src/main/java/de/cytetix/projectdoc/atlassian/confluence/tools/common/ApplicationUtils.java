/*
 * Reads the host application's version once, caches it in a static field, and stores it in
 * conversion contexts under Version.KEY so rendering code can read it back via
 * getAppVersion(ConversionContext).
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.common;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.sal.api.ApplicationProperties;

import de.cytetix.projectdoc.atlassian.confluence.tools.platform.Version;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationUtils
{
  private final static Logger LOG =
      LoggerFactory.getLogger(ApplicationUtils.class);

  private final static String PLUGIN_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence";

  /**
   * Filled on the first call to getAppVersion(ApplicationProperties) and never reset, so later
   * calls return this value whatever properties object they pass.
   */
  private static Version APP_VERSION;

  // --- business -------------------------------------------------------------

  public static ConversionContext createWithAppVersion(
      final ApplicationProperties applicationProperties, final Page page)
  {
    final ConversionContext context =
        new DefaultConversionContext(page.toPageContext());
    setAppVersion(applicationProperties, context);
    return context;
  }

  public static String getPluginKey()
  {
    return PLUGIN_KEY;
  }

  public static Version getAppVersion(
      final ApplicationProperties applicationProperties)
  {
    if (APP_VERSION == null)
    {
      final String versionString = applicationProperties.getVersion();
      APP_VERSION = Version.fromString(versionString);
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Application Version: " + versionString);
      }
    }
    return APP_VERSION;
  }

  @Nullable
  public static Version getAppVersion(final ConversionContext context)
  {
    // Returns null when the key is absent or holds something other than a Version, e.g. on a
    // context not prepared through setAppVersion.
    final Object object = context.getProperty(Version.KEY);
    if (object instanceof Version)
    {
      final Version appVersion = (Version) object;
      return appVersion;
    }
    else
    {
      return null;
    }
  }

  public static void setAppVersion(
      final ApplicationProperties applicationProperties,
      final ConversionContext context)
  {
    final Version appVersion = getAppVersion(applicationProperties);
    // Stores the cached version, so every context receives the same Version instance.
    context.setProperty(Version.KEY, appVersion);
  }
}
