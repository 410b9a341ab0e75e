package de.cytetix.projectdoc.atlassian.confluence.query;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.home.DoctypeHomepageService;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlLink;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transforms the document property value to a link to its doctype home page.
 */
public class DoctypeHomepageLinkHelper
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  /**
   * Logger of this class to log errors and debug information.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(DoctypeHomepageLinkHelper.class);

  /**
   * The name of the system property that defined what to do with doctype links.
   */
  public static final String LINK_STRATEGY =
      "de.cytetix.projectdoc.query.handle.doctype.linkStrategy";

  /**
   * The value to calculate links without caching them.
   */
  private static final String SPV_LINK_STRATEGY_NO_CACHE = "no-cache";

  /**
   * The value to cache calculated links. This is the default behavior.
   */
  private static final String SPV_LINK_STRATEGY_CACHE = "cache";

  /**
   * The value to render the content without links.
   */
  private static final String SPV_LINK_STRATEGY_NO_LINKS = "no-links";

  // --- members --------------------------------------------------------------

  /**
   * Creates links for properties pointing to documents.
   */
  private final DoctypeHomepageService doctypeHomepageService;

  /**
   * The main console to retrieve values.
   */
  private final SpaceAdminConsole console;

  /**
   * Marker cached if no link could be calculated for a key. It differentiates
   * a known missing link from a key not yet in the cache.
   */
  private static final String NULL_LINK = "cytetix#N#";

  // ****************************** Constructors ******************************

  /**
   * Constructs an instance.
   *
   * @param doctypeHomepageService Creates links for properties pointing to
   *          documents.
   * @param console The main console to retrieve values.
   */
  public DoctypeHomepageLinkHelper(
      final DoctypeHomepageService doctypeHomepageService,
      final SpaceAdminConsole console)
  {
    this.doctypeHomepageService = doctypeHomepageService;
    this.console = console;
  }

  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  /**
   * Resolves linked doc to property titles to avoid endless request of same
   * values from the database and calculation of same link targets.
   */
  private final Map<String, String> resultCache =
      new HashMap<String, String>(); // NOSONAR

  // ********************************* Methods ********************************

  /**
   * Alters the document type name.
   * <p>
   * If feature disabled, the content is returned as-is.
   * </p>
   *
   * @param doctypeName The doctype name property.
   * @param propertyName The name of the property rendered.
   * @param disblockedContent The content as created from the macro
   *          implementation.
   * @return The rendered value.
   */
  @SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
  public String handleDoctype(final String doctypeName,
      final String propertyName, final String disblockedContent)
  {
    // Only the doctype property itself is turned into a link; any other property passes through
    // unchanged.
    if (!doctypeName.equals(propertyName))
    {
      return disblockedContent;
    }

    // The strategy is read from a system property on every call, so it can be changed at runtime;
    // when unset, caching is used.
    final String strategySelected =
        System.getProperty(LINK_STRATEGY, SPV_LINK_STRATEGY_CACHE);

    final String renderedValue;
    switch (strategySelected)
    {
      case SPV_LINK_STRATEGY_NO_CACHE:
        final HtmlLink link =
            doctypeHomepageService.createDoctypeHomepageLink(console,
                disblockedContent);
        // Without caching, the homepage service is asked each time; if it finds no link, the plain
        // content is kept.
        renderedValue = link != null ? link.getUrl() : disblockedContent;
        break;

      case SPV_LINK_STRATEGY_NO_LINKS:
        renderedValue = disblockedContent;
        break;

      case SPV_LINK_STRATEGY_CACHE:
        // falls through
      default:
        // Unknown values behave like the cache strategy but are logged as a warning on every call.
        if (!strategySelected.equals(SPV_LINK_STRATEGY_CACHE) && LOG.isWarnEnabled())
        {
          LOG.warn(
              "Unknown value for '{}' selected: '{}'. Valid values are cache (default), no-cache, no-links.",
              LINK_STRATEGY, strategySelected);
        }
        final String clink = getLink(disblockedContent);
        // A blank cached link also falls back to the plain content.
        renderedValue = StringUtils.isNotBlank(clink) ? clink : disblockedContent;
        break;
    }

    return renderedValue;
  }

  /**
   * Returns the cached link to the <i>document for this component type</i>.
   *
   * @param key The key used to store the result in memory cache.
   * @return The link to the component documentation page. If no page exists,
   *         <code>null</code> is returned.
   */
  private String getLink(final String key)
  {
    // The cache lives as long as this helper and is never evicted; HashMap is not synchronized, so
    // one instance is meant for one thread.
    String link = resultCache.get(key);
    if (link == null)
    {
      link = calcLink(key);

      if (link != null)
      {
        resultCache.put(key, link);
      }
      else
      {
        // Missing links are remembered with a marker so the service is not queried again for the
        // same key.
        resultCache.put(key, NULL_LINK);
      }
    }

    // Comparing by identity matches only the stored marker instance, never a real link that
    // happens to equal the marker text.
    if (NULL_LINK == link) // intended: identity compare
    {
      return null;
    }

    return link;
  }

  /**
   * Calculate the link to the component type page.
   *
   * @param key The doctype value referencing the page by title.
   * @return The link or <code>null</code>.
   */
  private String calcLink(final String key)
  {
    final HtmlLink link =
        doctypeHomepageService.createDoctypeHomepageLink(console, key);
    return link != null ? link.getUrl() : null;
  }
}
