/*
 * Holds the text values collected from one fetched page, keyed by name, together with the URL they
 * came from. Values added under an existing key are joined to the old one with a comma and a
 * space, and blank values are dropped. Callers read a single key or iterate over all entries.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.html.parser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

public class HtmlMetadata implements Serializable,
    Iterable<Map.Entry<String, String>> {
  // ********************************* Fields *********************************

  private static final long serialVersionUID = 1L;

  public static final String KEY = HtmlMetadata.class.getName();

  private final String url;

  private final Map<String, String> metadata = new HashMap<String, String>();

  // ****************************** Initializer *******************************

  public HtmlMetadata(String url) {
    this.url = url;
  }

  // ****************************** Accessors *********************************

  public String getUrl() {
    return url;
  }

  /**
   * Blank or null values leave the map unchanged. Example: adding "x", then " ", then "y" under
   * one key stores "x, y".
   */
  public void addMetadata(String key, String value) {
    if (StringUtils.isNotBlank(value)) {
      final String oldValue = metadata.get(key);

      if (StringUtils.isNotBlank(oldValue)) {
        final String newValue = oldValue + ", " + value;
        metadata.put(key, newValue);
      } else {
        metadata.put(key, value);
      }
    }
  }

  @CheckForNull
  public String getMetadata(String key) {
    return metadata.get(key);
  }

  @Override
  public Iterator<Map.Entry<String, String>> iterator() {
    return metadata.entrySet().iterator();
  }
}
