/*
 * Looks up context properties for an element identified by an id and/or a list of classes. Each
 * candidate forms a key "<candidate>:<property>" that is resolved through
 * PropertyFromContextHelper as a rendered, normalized property. The id is tried first, then the
 * classes in list order, and the first non-blank value wins.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.property;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class IdentifiedContext {
  // --- members --------------------------------------------------------------

  private final Identifier identifier;

  private final PropertyFromContextHelper context;

  // --- constructor ----------------------------------------------------------

  private IdentifiedContext(final Identifier identifier,
      final PropertyFromContextHelper context) {
    this.identifier = identifier;
    this.context = context;
  }

  public static final class Identifier {
    @Nullable
    private final String id;

    @Nullable
    private final List<String> classes;

    private Identifier(@Nullable final String id,
        @Nullable final List<String> classes) {
      this.id = id;
      this.classes = classes;
    }

    public static Identifier create(final String id,
        final String classesString) {
      final List<String> classes;
      // A blank classes string yields an empty list rather than null, so hasClasses is false for
      // it.
      if (StringUtils.isBlank(classesString)) {
        classes = new ArrayList<String>(0);
      } else {
        // Otherwise the string is split on commas by Utils.splitByCommaToList.
        classes = Utils.splitByCommaToList(classesString);
      }
      return create(id, classes);
    }

    public static Identifier create(@Nullable final String id,
        @Nullable final List<String> classes) {
      return new Identifier(id, classes);
    }

    public boolean isIdentified() {
      // True when an id is set, even an empty one, or at least one class is present.
      return hasId() || hasClasses();
    }

    public boolean hasId() {
      return id != null;
    }

    private boolean hasClasses() {
      return classes != null && !classes.isEmpty();
    }
  }

  // --- business -------------------------------------------------------------

  public static IdentifiedContext create(final Identifier identifier,
      final PropertyFromContextHelper context) {
    return new IdentifiedContext(identifier, context);
  }

  public String getPropertyFromContext(final String contextPropertyName) {
    if (identifier.hasId()) {
      final String value = getPropertyFromContext(identifier.id,
          contextPropertyName);
      if (StringUtils.isNotBlank(value)) {
        return value;
      }
    }
    // Classes are only consulted when the id is missing or produced a blank value.
    if (identifier.hasClasses()) {
      for (final String id : identifier.classes) {
        final String value = getPropertyFromContext(id, contextPropertyName);
        if (StringUtils.isNotBlank(value)) {
          return value;
        }
      }
    }
    // Null when neither the id nor any class yields a non-blank value.
    return null;
  }

  private String getPropertyFromContext(final String id,
      final String contextPropertyName) {
    // For id "intro" and property "Title" the lookup key is "intro:Title"; class names are used in
    // place of the id the same way.
    final String propertyName = id + ':' + contextPropertyName;
    final String propertyValue =
        context.getRenderedNormalizedProperty(propertyName, null);
    return propertyValue;
  }
}
