/*
 * Converts a URL pasted into a space into macro JSON, or returns null when no conversion applies.
 * autoconvertUrl checks its input and handles "outlook:" URLs directly. Any other URL goes through
 * findInformationSystem, which tries candidate system IDs in order and takes the first system
 * whose URL is a prefix of the requested URL. fetchDocumentMetadata then loads the page to derive
 * a label. createMacroJson asks the matcher registered for the system's ID or type, and falls back
 * to the other matchers that report a significant URL. The constructor fills the registry and the
 * methods here only read it.
 */
package de.cytetix.projectdoc.extension.infosys.autoconvert;

import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.plugins.custom_apps.api.CustomAppService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.DocumentFetchException;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.DocumentFromUrlService;
import de.cytetix.projectdoc.atlassian.confluence.tools.http.RestrictedUriException;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.cdata.JSoupVersion;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.extension.infosys.autoconvert.url.ByUrlMatcher;
import de.cytetix.projectdoc.extension.infosys.autoconvert.url.UrlDescriptor;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystem;
import de.cytetix.projectdoc.extension.infosys.macros.InformationSystemFactory;
import de.cytetix.projectdoc.extension.infosys.macros.ea.EaUrlMatcher;
import de.cytetix.projectdoc.extension.infosys.macros.generic.GenericUrlMatcher;
import de.cytetix.projectdoc.extension.infosys.macros.id.Outlook;
import de.cytetix.projectdoc.extension.infosys.macros.javadoc.JavadocUrlMatcher;
import de.cytetix.projectdoc.extension.infosys.macros.nexus.NexusUrlMatcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatically expands and converts the HTML created when pasting an url into
 * the rich editor to a macro.
 * <p>
 * Some URL patterns are coded in {@link InformationSystem}'s. For the
 * personalized contextual usage, some registered
 * {@link de.cytetix.projectdoc.extension.infosys.autoconvert.url.ByUrlMatcher}s
 * are used.
 * </p>
 */
public class AutoconvertService {
  // ********************************** Fields *********************************

  /**
   * The logger instance to be used by this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(AutoconvertService.class);

  /**
   * The key of the space property to define the ID of the information system
   * to be the preferredd candidate for the autoconvert handling.
   */
  private static final String HINT_KEY =
      "information-system-autoconvert-hint";

  /**
   * The space admin center to handle space properties and access information
   * systems
   */
  private final SpaceAdminCenter spaceAdminCenter;

  /**
   * The ordered registry of information system IDs and its link to the
   * matcher instance implementation.
   */
  private final Map<String, ByUrlMatcher> registry =
      new LinkedHashMap<String, ByUrlMatcher>();

  /**
   * The details service to access all custom apps.
   */
  private final CustomAppService customAppService;

  /**
   * Shortcut link resolver.
   */
  private final ShortcutLinksManager shortcutLinksManager;

  /**
   * The service to load the HTML document to grab metadata from the hyperlink
   * to be converted.
   */
  private final DocumentFromUrlService urlService;

  // ****************************** Initialization *****************************

  /**
   * Default constructor.
   * 
   * @param spaceAdminCenter the space admin center to handle space properties
   *          and access information systems.
   * @param customAppService the details service to access all custom apps.
   * @param shortcutLinksManager the shortcut link resolver.
   * @param urlService the service to load the HTML document to grab metadata
   *          from the hyperlink to be converted.
   * @param javadoc the Javadoc handler that registeres itself.
   * @param nexus the Nexus handler that registeres itself.
   * @param ea the Enterprise Architect handler that registeres itself.
   * @param generic the generic handler that registeres itself.
   */
  public AutoconvertService(final SpaceAdminCenter spaceAdminCenter,
      final CustomAppService customAppService,
      final ShortcutLinksManager shortcutLinksManager,
      final DocumentFromUrlService urlService, final JavadocUrlMatcher javadoc,
      final NexusUrlMatcher nexus, final EaUrlMatcher ea,
      final GenericUrlMatcher generic) {
    this.spaceAdminCenter = spaceAdminCenter;
    this.customAppService = customAppService;
    this.shortcutLinksManager = shortcutLinksManager;
    this.urlService = urlService;

    // Registration order sets the iteration order of the LinkedHashMap: Javadoc, Nexus, EA,
    // generic. That order is both the default candidate order in fetchSystemIds and the fallback
    // order in createMacroJson, so reordering these calls changes which system or matcher wins.
    javadoc.register(registry);
    nexus.register(registry);
    ea.register(registry);
    generic.register(registry);
  }

  // ********************************** Methods ********************************

  @Nullable
  public String autoconvertUrl(final String spaceKey, final String url) {
    // A blank space key or URL yields null, which callers treat as "no conversion". The space is
    // never looked up in that case.
    if (StringUtils.isBlank(spaceKey) || StringUtils.isBlank(url)) {
      if (LOG.isDebugEnabled()) {
        LOG
            .debug("Cannot autoconvert: Either space key ({}) or url is blank ({}).",
                spaceKey, url);
      }

      return null;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Start finding system for URL '{}' in space '{}'.", url,
          spaceKey);
    }

    // URLs with the "outlook:" scheme skip the space console, the hint property and the registry
    // entirely. Whatever Outlook returns is passed back, including null, with no fallback to the
    // registered matchers.
    if(url.startsWith("outlook:")) {
      final Outlook outlook = new Outlook();
      return outlook.matchToJson(url);
    }
    
    // One console is created per call and is shared by the system lookup and the JSON creation, so
    // both read the same space's properties.
    final SpaceAdminConsole console =
        spaceAdminCenter.createConsoleFor(spaceKey);
    final UrlDescriptor desc = findInformationSystem(console, url);
    if (desc != null) {
      return createMacroJson(console, desc);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug(
          "Cannot autoconvert in {}: Cannot find URL descriptor for {}.",
          spaceKey, url);
    }

    return null;
  }

  @Nullable
  private UrlDescriptor findInformationSystem(final SpaceAdminConsole console,
      final String url) {
    final List<String> informationSystemIds = fetchSystemIds(console);

    if (LOG.isDebugEnabled()) {
      if (informationSystemIds.isEmpty()) {
        LOG.debug("No information system IDs have been found.");
      } else {
        LOG.debug("Found {} information system IDs.", informationSystemIds
            .size());
      }
    }

    final UrlDescriptor desc = find(console, informationSystemIds, url);
    return desc;
  }

  private List<String> fetchSystemIds(final SpaceAdminConsole console) {
    // When the space hint property lists IDs, only those are tried, in the listed order, and
    // registered keys not listed are never candidates. When it is empty, every registry key is
    // tried in registration order. The keys are copied into a new list rather than exposing the
    // live key set.
    List<String> ids = console.getPropertyAsList(HINT_KEY, null);
    if (ids.isEmpty()) {
      ids = new ArrayList<String>(registry.keySet());
    }
    return ids;
  }

  @Nullable
  private UrlDescriptor find(final SpaceAdminConsole console,
      final List<String> informationSystemIds, final String requestedUrl) {
    // One factory is built per lookup with this space's context, so every candidate specifier is
    // resolved against the same space.
    ProjectdocMacroContext.Builder builder = new ProjectdocMacroContext.Builder();
    final ProjectdocMacroContext macroContext =
        builder.with(spaceAdminCenter, console).build();
    final InformationSystemFactory factory =
        new InformationSystemFactory(customAppService, shortcutLinksManager,
            macroContext);

    for (final String systemId : informationSystemIds) {
      try {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Checking information system ID: {}", systemId);
        }

        final InformationSystem system = factory.createBySpecifier(systemId);
        final String url = system.getUrl().toString();

        if (LOG.isDebugEnabled()) {
          LOG.debug("Information system URL for system ID {} is: {}", systemId,
              url);
        }

        if (!requestedUrl.startsWith(url)) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Requested URL '{}' for system ID {} does not start with '{}'.",
                requestedUrl, systemId, url);
          }
          continue;
        }

        // The metadata fetch runs inside the try block. A runtime failure while fetching therefore
        // also moves on to the next candidate instead of ending the search.
        return fetchDocumentMetadata(system, requestedUrl, url);
      } catch (final RuntimeException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Caught exception while search URL descriptor.", e);
        }
      }
    }

    return null;
  }

  private UrlDescriptor fetchDocumentMetadata(final InformationSystem system,
      final String requestedUrl, final String url) {
    try {
      // The page is fetched only to derive a label. Fetch problems are caught below and do not
      // stop the conversion.
      final Document doc = urlService.fetch(requestedUrl, null);

      Elements tags;
      Element head = doc != null ? JSoupVersion.head(doc) : null;
      if (head != null) {
        // A non-blank "DC.title" meta content is preferred. If it is blank, the code falls through
        // to the title tag. For example, a meta content of "  " with a title of "Foo API" yields
        // the label "Foo API".
        tags = head.getElementsByAttributeValue("name", "DC.title");
        if (!tags.isEmpty()) {
          final String label = tags.attr("content");
          if (StringUtils.isNotBlank(label)) {
            return new UrlDescriptor(system, requestedUrl, url, label);
          }
        }

        tags = head.getElementsByTag("title");
        if (!tags.isEmpty()) {
          // The text of the first title element is used even if it is empty, because no blank
          // check is made here, unlike the meta branch.
          final String label = tags.get(0).text();
          return new UrlDescriptor(system, requestedUrl, url, label);
        }
      }
    } catch (final DocumentFetchException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Cannot fetch document to derive metadata from url ("
            + requestedUrl + "): " + e.getMessage());
      }
    } catch (RestrictedUriException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Cannot fetch document to derive metadata from url ("
            + requestedUrl + "): " + e.getMessage());
      }
    }

    // Also reached when no document is returned, when it has no head, or when the head has neither
    // a usable DC.title nor a title. The label is then null.
    return new UrlDescriptor(system, requestedUrl, url, null);
  }

  @Nullable
  private String createMacroJson(final SpaceAdminConsole console,
      final UrlDescriptor desc) {
    // The matcher registered for the descriptor's own system gets the first chance. A null result
    // or a runtime failure from it is logged, and the method falls through to the fallback loop.
    final ByUrlMatcher matcher = findMatcher(desc);
    if (matcher != null) {
      try {
        final String json = matcher.matchToJson(console, desc);
        if (json != null) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Returning created JSON document for system ID '{}' with matcher '{}'.",
                desc.getSystemId(), matcher.getClass().getName());
          }
          return json;
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Cannot create JSON document for system ID '{}' with matcher '{}'.",
                desc.getSystemId(), matcher.getClass().getName());
          }
        }
      } catch (final RuntimeException e) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(
              "Cannot create JSON document for system ID '{}': {}",
              desc.getSystemId(), e.getMessage());
        }
      }
    }

    // Fallback order is registration order. The identity check skips only the matcher already
    // tried. A matcher registered under several keys appears once per key in values() and may be
    // asked again under a different key.
    for (final ByUrlMatcher test : registry.values()) {
      if (test != matcher && test.hasSignificantUrl()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Testing significant URL with '{}'.", test.getClass()
              .getName());
        }

        try {
          final String json = test.matchToJson(console, desc);
          // A null from a fallback matcher means the URL is not its own, so the search continues
          // with the next registered matcher.
          if (json == null) {
            if (LOG.isDebugEnabled()) {
              LOG.debug(
                  "Cannot create JSON document for system ID '{}' with matcher '{}'.",
                  desc.getSystemId(), test.getClass().getName());
            }
            continue;
          }
          if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Returning created JSON document for system ID '{}' with matcher '{}'.",
                desc.getSystemId(), test.getClass().getName());
          }
          return json;
        } catch (final RuntimeException e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Cannot create JSON document for system ID '{}': {}",
                desc.getSystemId(), e.getMessage());
          }
        }
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug(
          "Cannot create JSON document for system ID '{}', returning null ...",
          desc.getSystemId());
    }
    // Null here means neither the system's matcher nor any significant-URL matcher produced JSON,
    // so autoconvertUrl returns null as well.
    return null;
  }

  /**
   * Returns null when neither the system ID nor the system type is a registry key.
   */
  private ByUrlMatcher findMatcher(final UrlDescriptor desc) {
    final String systemId = desc.getSystemId();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Find matcher for system ID '{}'.", systemId);
    }
    // The ID lookup comes first, so a matcher registered for a specific system ID takes precedence
    // over one registered for its type.
    ByUrlMatcher matcher = registry.get(systemId);
    if (matcher == null) {
      final String systemType = desc.getSystemType();
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "Cannot find matcher for system ID '{}', trying for system type '{}'.",
            systemId, systemType);
      }
      // A null system type returns null here unless some matcher registered a null key.
      matcher = registry.get(systemType);
    }

    if (LOG.isDebugEnabled()) {
      final String systemType = desc.getSystemType();
      if (matcher == null) {
        LOG.debug(
            "Cannot find matcher for system ID '{}' or system type '{}'.",
            systemId, systemType);
      } else {
        LOG.debug("Found matcher for system ID '{}' and system type '{}'.",
            systemId, systemType);
      }
    }
    return matcher;
  }
}
