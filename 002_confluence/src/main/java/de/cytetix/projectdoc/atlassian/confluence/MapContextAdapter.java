/*
 * Backs the ProjectDocContext contract with a plain map, reading and writing the title, space key
 * and template label under the blueprint context keys. Every read and write goes straight to the
 * one map held, so changes are visible to whoever else holds it.
 */
package de.cytetix.projectdoc.atlassian.confluence;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Helper class to support the {@link ProjectDocContext} contract with a
 * {@link Map}
 */
public class MapContextAdapter implements ProjectDocContext {

  /**
   * Held as given, not copied; getMap returns this same instance.
   */
  private final Map<String, Object> context;

  public MapContextAdapter(final Map<String, Object> context) {
    this.context = context;
  }

  public MapContextAdapter() {
    this(new HashMap<String, Object>());
  }

  /**
   * Shallow copy: later puts on the returned adapter leave the given map untouched, but the value
   * objects are shared.
   */
  public static ProjectDocContext createCopy(final Map<String, Object> context) {
    final Map<String, Object> copy = new HashMap<String, Object>();
    copy.putAll(context);
    return new MapContextAdapter(copy);
  }

  @Override
  public String getTitle() {
    final Object object = context.get(BlueprintContextKeys.CONTENT_PAGE_TITLE
        .key());
    if (object != null) {
      return String.valueOf(object);
    }

    return null;
  }

  @Override
  public void setTitle(final String title) {
    context.put(BlueprintContextKeys.CONTENT_PAGE_TITLE.key(), title);
  }

  @Override
  public Map<String, Object> getMap() {
    return context;
  }

  @Override
  public String getSpaceKey() {
    // Objects.toString with a null default yields null for a missing key instead of the text
    // "null".
    return Objects.toString(context.get(BlueprintContextKeys.SPACE_KEY.key()),
        null);
  }

  @Override
  public Object get(final String key) {
    return context.get(key);
  }

  @Override
  public String getAsString(final String key) {
    final Object value = get(key);
    if (value != null) {
      return value.toString();
    }
    return null;
  }

  @Override
  public void put(final String key, final Object value) {
    context.put(key, value);
  }

  @Override
  public String getTemplateLabel() {
    return Objects.toString(
        context.get(BlueprintContextKeys.TEMPLATE_LABEL.key()), null);
  }
}
