/*
 * Converts an identifier URL, or its explicit parts, into the JSON parameter set of the idlink
 * macro; both methods delegate to MacroJsonUtils.createJson.
 */
package de.cytetix.projectdoc.extension.infosys.macros.id;

import de.cytetix.projectdoc.extension.infosys.util.MacroJsonUtils;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class Outlook
{
  @Nullable
  public String matchToJson(final String url)
  {
    final Map<String, String> params = new HashMap<String, String>();

    final String normalizedUrl = StringUtils.remove(url, '/');
    final int separatorIndex = normalizedUrl.indexOf(':');
    // A colon at position zero or at the very end leaves no usable protocol or id, so the whole
    // normalized text becomes the id.
    if (separatorIndex > 0 && separatorIndex < normalizedUrl.length() - 1)
    {
      params.put("protocol",
          normalizedUrl.substring(0, separatorIndex + 1));
      params.put("id",
          normalizedUrl.substring(separatorIndex + 1));
    }
    else
    {
      params.put("id", normalizedUrl);
    }

    return MacroJsonUtils.createJson("projectdoc-information-system-idlink-macro", params);
  }

  @Nullable
  public String matchToJson(final String protocol, final String id,
      final String label, final String title)
  {
    final Map<String, String> params = new HashMap<String, String>();
    params.put("protocol", protocol);
    params.put("id", id);
    params.put("label", label);
    params.put("title", title);
    return MacroJsonUtils.createJson("projectdoc-information-system-idlink-macro", params);
  }
}
