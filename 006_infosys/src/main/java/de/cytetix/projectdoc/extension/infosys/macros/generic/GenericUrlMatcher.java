/*
 * Turns a URL found during autoconversion into the JSON for a generic link or image macro.
 * register puts this one instance under six keys. matchToJson chooses link or image by the system
 * type or the file suffix, maps the type onto a fixed set of known types, and fills the
 * system-type, file, optional check and optional label parameters.
 */
package de.cytetix.projectdoc.extension.infosys.macros.generic;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.extension.infosys.autoconvert.AutoconvertSpaceProperties;
import de.cytetix.projectdoc.extension.infosys.autoconvert.url.ByUrlMatcher;
import de.cytetix.projectdoc.extension.infosys.autoconvert.url.UrlDescriptor;
import de.cytetix.projectdoc.extension.infosys.util.MacroJsonUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class GenericUrlMatcher
    implements ByUrlMatcher {
  // ********************************* Fields *********************************

  private static final Set<String> IMAGES;

  /**
   * Types in this set pass through unchanged; any other type becomes "generic".
   */
  private static final Set<String> SYSTEM_TYPES;

  static {
    IMAGES = new HashSet<String>();
    IMAGES.add("png");
    IMAGES.add("bmp");
    IMAGES.add("gif");
    IMAGES.add("wmf");
    IMAGES.add("jpg");
    IMAGES.add("jpeg");
    IMAGES.add("tiff");

    SYSTEM_TYPES = new HashSet<String>();
    SYSTEM_TYPES.add("artifact-server");
    SYSTEM_TYPES.add("build-server");
    SYSTEM_TYPES.add("cd-server");
    SYSTEM_TYPES.add("ci-server");
    SYSTEM_TYPES.add("code-quality-server");
    SYSTEM_TYPES.add("config-server");
    SYSTEM_TYPES.add("customerdocs-server");
    SYSTEM_TYPES.add("generic");
    SYSTEM_TYPES.add("git");
    SYSTEM_TYPES.add("hudson");
    SYSTEM_TYPES.add("image-server");
    SYSTEM_TYPES.add("mercury");
    SYSTEM_TYPES.add("report-server");
    SYSTEM_TYPES.add("scm");
    SYSTEM_TYPES.add("site");
    SYSTEM_TYPES.add("sonar");
    SYSTEM_TYPES.add("svn");
    SYSTEM_TYPES.add("teamdocs-server");
  }

  @Override
  public void register(final Map<String, ByUrlMatcher> registry) {
    // All six aliases map to the same instance.
    registry.put("generic", this);
    registry.put("url-generic", this);

    registry.put("link", this);
    registry.put("url-link", this);

    registry.put("image", this);
    registry.put("url-image", this);
  }

  @Override
  public boolean hasSignificantUrl() {
    return false;
  }

  @Override
  public String matchToJson(final SpaceAdminConsole console,
      final UrlDescriptor desc) {
    final String relativeUrl = desc.getUrlSuffix();
    final String systemType = desc.getSystemType();

    // Any type containing "image", such as "image-server", forces the image macro whatever the
    // file suffix.
    final boolean isImageByType = systemType != null
        && systemType.contains("image");
    final String macroName;
    if (isImageByType || isImageUrl(relativeUrl)) {
      macroName = GenericSystemImageMacro.MACRO_NAME;
    } else {
      macroName = GenericSystemLinkMacro.MACRO_NAME;
    }

    final Map<String, String> params = new HashMap<>();
    final String normalizedSystemType = normalizeSystemType(systemType);
    params.put("system-type", normalizedSystemType);
    params.put("file", relativeUrl);

    // Without a console no check parameter is set; otherwise the space property decides, and
    // "check" is added only when it is true.
    final boolean checkPerDefault = console != null
        ? AutoconvertSpaceProperties.isCheckPerDefault(console)
        : false;
    if (checkPerDefault) {
      params.put("check", "true");
    }

    final String label = desc.getLabel();
    if (StringUtils.isNotBlank(label)) {
      params.put("label", label);
    }

    // The system id is passed to createJson on its own, not inside params.
    return MacroJsonUtils.createJson(macroName, desc.getSystemId(), params,
        null);
  }

  /**
   * A null or unknown type, such as "my-type", becomes "generic".
   */
  private static String normalizeSystemType(final String systemType) {
    if (SYSTEM_TYPES.contains(systemType)) {
      return systemType;
    }
    return "generic";
  }

  /**
   * The suffix after the last dot decides: "img/logo.png" gives "png" and true, "a.tar.gz" gives
   * "gz", while "notes." and "README" give false.
   */
  private boolean isImageUrl(final String relativeUrl) {
    final int dotIndex = relativeUrl.lastIndexOf('.');
    if (dotIndex != -1 && dotIndex + 1 < relativeUrl.length()) {
      final String suffix = relativeUrl.substring(dotIndex + 1);
      return IMAGES.contains(suffix);
    }
    return false;
  }
}
