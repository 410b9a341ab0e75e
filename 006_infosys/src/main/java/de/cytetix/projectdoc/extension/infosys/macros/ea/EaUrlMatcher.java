/*
 * Recognizes URLs that point to an Enterprise Architect diagram image and turns them into JSON for
 * an EaImageMacro carrying the element id. It extracts the id from the file name, undoing the
 * "EAID_" prefix and ".png"-style extension that EaImageSystem adds. Returning null tells the
 * caller the URL did not match.
 */
package de.cytetix.projectdoc.extension.infosys.macros.ea;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.extension.infosys.autoconvert.url.ByUrlMatcher;
import de.cytetix.projectdoc.extension.infosys.autoconvert.url.UrlDescriptor;
import de.cytetix.projectdoc.extension.infosys.util.MacroJsonUtils;

import java.util.Map;

/**
 * Creates an {@link EaImageMacro} whenever a link to an Enterprise Architect
 * diagram as an image is detected.
 */
public class EaUrlMatcher implements ByUrlMatcher
{
  // ********************************* Constants *******************************

  // ********************************* Fields **********************************

  // ****************************** Initialization *****************************

  // ****************************** Inner Classes ******************************

  // ************************* Initialize/Destruct *****************************

  // ****************************** Inherited Methods **************************

  @Override
  public void register(Map<String, ByUrlMatcher> registry)
  {
    // Registered under the system id "ea", the default of EaImageMacro, and under "url-ea", the
    // property name the factory looks up for that system's URL.
    registry.put("ea", this);
    registry.put("url-ea", this);
  }

  @Override
  public boolean hasSignificantUrl()
  {
    return true;
  }

  @Override
  public String matchToJson(final SpaceAdminConsole console,
      final UrlDescriptor desc)
  {
    final String relativeUrl = desc.getUrlSuffix();

    // The last dot marks the extension; without one there is no file name to read.
    final int dotIndex = relativeUrl.lastIndexOf('.');
    if (dotIndex == -1)
    {
      return null;
    }

    // Searches backward from the dot, so the last "EAID_" before the extension wins.
    final int slashIndex = relativeUrl.lastIndexOf("EAID_", dotIndex);
    if (slashIndex == -1)
    {
      return null;
    }

    // Adding 5 skips "EAID_"; for "/EAID_1A2B_3C.png" the id becomes "{1A2B_3C}", with underscores
    // kept.
    final String id =
        '{' + relativeUrl.substring(slashIndex + 5, dotIndex) + '}';
    return MacroJsonUtils.createJson(EaImageMacro.MACRO_NAME, desc.getSystemId(),
        EaImageMacro.PARAM_EAID, id);
  }

}
