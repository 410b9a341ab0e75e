/*
 * Describes one attribute to show for a space: an id that selects the value, plus an optional
 * label. fromString parses the "id=label" form, and createDefaultList gives the list used when
 * none is configured.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.space;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

/**
 * The label is null when no '=' was given and empty when the text after '=' is too short to be
 * kept.
 */
public class AttributeName {
  // ****************************** Inner Classes ******************************

  // ****************************** Inner Classes ******************************

  // ****************************** Constants **********************************

  // ****************************** Initializer ********************************

  // ****************************** Instance *********************************

  // ****************************** Constructors *******************************

  public AttributeName(final String id) {
    this(id, null);
  }

  private AttributeName(final String id, final String label) {
    this.id = id;
    this.label = label;
  }

  // ****************************** Methods ************************************

  public static AttributeName fromString(final String input) {
    if (StringUtils.isBlank(input)) {
      // Blank input is rejected at once, so a parsed instance never has a blank source string.
      throw new IllegalArgumentException("Attribute name must not be blank.");
    }

    // Only the first '=' separates, so any later '=' characters stay part of the label.
    final int separatorIndex = input.indexOf('=');
    if (separatorIndex != -1) {
      final String id = input.substring(0, separatorIndex);
      // A label is kept only when at least two characters follow the '='. "title=Name" (length 10,
      // '=' at 5, 5 < 8) gives label "Name". "a=bc" (4, 1 < 2) gives "bc". "a=b" (3, 1 < 1 fails)
      // gives "". An input such as "=x" gives an empty id.
      if (separatorIndex < input.length() - 2) {
        final String label = input.substring(separatorIndex + 1);
        return new AttributeName(id, label);
      } else {
        return new AttributeName(id, "");
      }
    } else {
      return new AttributeName(input, null);
    }
  }

  public String getId() {
    return id;
  }

  @CheckForNull
  public String getLabel() {
    return label;
  }

  /**
   * Returns a new mutable list of title and description each time, so callers may change it
   * freely.
   */
  public static List<AttributeName> createDefaultList() {
    final List<AttributeName> list = new ArrayList<>();
    list.add(new AttributeName("title"));
    list.add(new AttributeName("description"));
    return list;
  }

  // --- get&set ---------------------------------------------------------------

  // --- members ---------------------------------------------------------------

  private final String id;

  private final String label;
}
