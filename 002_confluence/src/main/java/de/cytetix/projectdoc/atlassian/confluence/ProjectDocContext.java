package de.cytetix.projectdoc.atlassian.confluence;

import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * Access to the context information during the blueprint view dialog creation.
 */
public interface ProjectDocContext {
  /**
   * Returns null if no title is set.
   */
  String getTitle();

  void setTitle(String title);

  Map<String, Object> getMap();

  String getSpaceKey();

  String getTemplateLabel();

  /**
   * Returns null for unknown keys; callers must check.
   */
  @CheckForNull
  Object get(final String key);

  void put(final String key, Object value);

  /**
   * Returns null for a missing key instead of an empty string.
   */
  String getAsString(final String key);
}
