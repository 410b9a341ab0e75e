package de.cytetix.projectdoc.extension.maven.projects.metadata.build;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * The buildmetadata properties to be stored with a Confluence page.
 */
public class BuildmetadataProperties
    implements Iterable<Map.Entry<String, String>>
{
  /**
   * The map that contains the results.
   */
  private final Map<String, String> map = new LinkedHashMap<String, String>();

  /**
   * Returns the number of elements.
   *
   * @return the number of elements.
   */
  public int getSize()
  {
    return map.size();
  }

  /**
   * Returns the value for the given name.
   *
   * @param name the name of the property to look up.
   * @return the associated value, or {@code null}.
   */
  @CheckForNull
  public String get(final String name)
  {
    return map.get(name);
  }

  /**
   * Adds an entry.
   *
   * @param name the name of the entry.
   * @param value the value of an entry.
   */
  public void addProperty(final String name, final String value)
  {
    this.map.put(name, value);
  }

  // --- object basics --------------------------------------------------------

  @Override
  public Iterator<Map.Entry<String, String>> iterator()
  {
    return map.entrySet().iterator();
  }
}
