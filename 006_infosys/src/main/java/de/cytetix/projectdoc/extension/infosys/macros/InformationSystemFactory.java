package de.cytetix.projectdoc.extension.infosys.macros;

import com.atlassian.confluence.renderer.ShortcutLinkConfig;
import com.atlassian.confluence.renderer.ShortcutLinksManager;
import com.atlassian.plugins.custom_apps.api.CustomApp;
import com.atlassian.plugins.custom_apps.api.CustomAppService;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkValidator;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Creates an information system based on various input.
 */
public class InformationSystemFactory
{

  // ********************************* Fields **********************************

  private final CustomAppService customAppService;

  private final ShortcutLinksManager shortcutLinksManager;

  private final ProjectdocMacroContext macroContext;

  // ****************************** Initialization *****************************

  public InformationSystemFactory(final CustomAppService customAppService,
      final ShortcutLinksManager shortcutLinksManager,
      final ProjectdocMacroContext macroContext)
  {
    this.customAppService = customAppService;
    this.shortcutLinksManager = shortcutLinksManager;
    this.macroContext = macroContext;
  }

  // ******************************** Methods **********************************

  public InformationSystem create(final String systemId,
      final String systemType) throws IllegalArgumentException
  {
    // A blank id is rejected before any lookup; the type is not checked here but fails later in
    // the InformationSystem constructor if blank.
    Validate.notBlank(systemId);

    String urlString = fetchSystemUrlString(systemId);
    // Every lookup source came up empty or blank, so the id does not name any system.
    if (urlString == null)
    {
      throw new IllegalArgumentException("Unknown system: " + systemId);
    }
    URI uri = LinkValidator.create(urlString);
    InformationSystem system = new InformationSystem(systemId, systemType, uri);
    return system;
  }

  /**
   * Creates a system based on a specifier. It parses the specifier and then
   * creates the system. If the specifier contains no type it is taken as a
   * simple link. If the specifier ends with the separator, the whole specifier
   * is used as ID and type.
   *
   * @param systemSpecifier
   *          a string of the form {@code "id[:type]"}.
   * @return the system created based on the specifier.
   * @throws IllegalArgumentException
   *           if the {@code id} is blank or the system is unknown.
   */
  public InformationSystem createBySpecifier(final String systemSpecifier)
      throws IllegalArgumentException
  {
    InformationSystem system;
    // Only the first colon splits id from type, so "a:b:c" gives id "a" and type "b:c".
    int index = systemSpecifier.indexOf(':');
    if (index != -1)
    {
      if (systemSpecifier.length() > index + 1)
      {
        String id = systemSpecifier.substring(0, index);
        String type = systemSpecifier.substring(index + 1);
        system = create(id, type);
      }
      else
      {
        // A trailing colon, as in "ea:", makes the whole string "ea:" both id and type, colon
        // included.
        system = create(systemSpecifier, systemSpecifier);
      }
    }
    else
    {
      // Without a colon the type defaults to "link".
      system = create(systemSpecifier, "link");
    }

    return system;
  }

  private String fetchSystemUrlString(final String systemId)
  {
    // Lookup order: property "url-<id>", then property "<id>", then a shortcut link, then a custom
    // app by display name. The first non-blank result wins.
    String url = macroContext.getPropertyAsString(systemUrl(systemId));
    if (StringUtils.isNotBlank(url))
    {
      String normalizedUrl = Utils.normalizeRenderedValue(url);
      return normalizedUrl;
    }

    url = macroContext.getPropertyAsString(systemId);
    if (StringUtils.isNotBlank(url))
    {
      String normalizedUrl = Utils.normalizeRenderedValue(url);
      return normalizedUrl;
    }

    // Property "shortcut-id-<id>" can point to a shortcut under another key; without it the system
    // id itself is the key.
    final String mappedSystemId =
        macroContext.getProperty(mappedId(systemId), systemId);

    final ShortcutLinkConfig systemConfig =
        shortcutLinksManager.getShortcutLinkConfig(mappedSystemId);
    if (systemConfig != null)
    {
      url = systemConfig.getExpandedValue();
    }

    // Reached only when the shortcut is missing or its expanded value is null; a blank shortcut
    // value skips the custom app lookup and is then turned into null below.
    if (url == null)
    {
      url = fetchCustomAppUrl(systemId);
    }

    // Blank results are turned into null so the caller reports the system as unknown.
    if (url != null && StringUtils.isBlank(url))
    {
      url = null;
    }
    return url;
  }

  private static String systemUrl(final String systemId)
  {
    final String urlPropertyName = "url-" + systemId;
    return urlPropertyName;
  }

  private static String mappedId(final String systemId)
  {
    final String urlPropertyName = "shortcut-id-" + systemId;
    return urlPropertyName;
  }

  private String fetchCustomAppUrl(final String systemId)
  {
    for (final CustomApp customApp : customAppService.getCustomApps())
    {
      final String appName = customApp.getDisplayName();
      // The match is exact and case-sensitive on the display name; the first matching app wins.
      if (systemId.equals(appName))
      {
        return customApp.getUrl();
      }
    }

    return null;
  }

}
