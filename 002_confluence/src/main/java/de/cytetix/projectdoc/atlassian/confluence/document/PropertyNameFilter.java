/*
 * Filters document properties or space properties by name against a list of regular expressions. A
 * name passes when it matches any one pattern in full. With no patterns every name passes, and
 * both filter methods then hand back the collection they were given rather than a new one.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Filters properties by their name</p>
 *
 */
public class PropertyNameFilter {

  // ********************************* Fields *********************************

  private final List<Pattern> namePatterns = new ArrayList<Pattern>();

  // *************************** Initialization ***************************


  public PropertyNameFilter() {
  }

  /**
   * A blank pattern adds nothing, so the filter stays accept-all instead of compiling an empty
   * regex that would accept only empty names.
   */
  public PropertyNameFilter(final String namePattern) {
    if (StringUtils.isNotBlank(namePattern)) {
      addNamePattern(namePattern);
    }
  }

  // *********************************** Business Methods ******************************

  public Set<DocumentProperty> filter(final ProjectdocDocument document) {
    final Set<DocumentProperty> properties = document.getProperties();
    if (namePatterns.isEmpty()) {
      return properties;
    }

    // The result is a HashSet, so any iteration order of the document's own property set is not
    // kept.
    final Set<DocumentProperty> filteredSet =
        new HashSet<DocumentProperty>();
    for (final DocumentProperty property : properties) {
      final String name = property.getName();
      if (acceptName(name)) {
        filteredSet.add(property);
      }
    }
    return filteredSet;
  }

  public List<SpaceProperty> filter(final List<SpaceProperty> properties) {
    if (namePatterns.isEmpty()) {
      return properties;
    }

    final ArrayList<SpaceProperty> filteredList =
        new ArrayList<SpaceProperty>(properties.size());
    for (final SpaceProperty property : properties) {
      final String name = property.getName();
      if (acceptName(name)) {
        filteredList.add(property);
      }
    }
    return filteredList;
  }

  /**
   * Pattern.compile throws PatternSyntaxException for an invalid regex, so a bad pattern fails
   * here rather than while filtering.
   */
  public final void addNamePattern(final String pattern) {
    namePatterns.add(Pattern.compile(pattern));
  }

  public boolean acceptName(final String name) {
    final boolean accept = accept(namePatterns, name);
    return accept;
  }

  private static boolean accept(final List<Pattern> patterns,
      final String input) {
    if (patterns.isEmpty()) {
      return true;
    }

    for (final Pattern pattern : patterns) {
      final Matcher matcher = pattern.matcher(input);
      // matches() needs the whole name to match, so the pattern "doc.*" accepts "doc-id" but
      // rejects "my-doc".
      if (matcher.matches()) {
        return true;
      }
    }

    return false;
  }
}
