/*
 * Backs the ProjectDocContext contract by delegating every call to a BlueprintContext, so reads
 * and writes act on that context's own state.
 */
package de.cytetix.projectdoc.atlassian.confluence;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;

import java.util.Map;

/**
 * Helper class to support the {@link ProjectDocContext} contract with a
 * {@link BlueprintContext} object.
 */
public class ProjectDocBlueprintContextAdapter implements ProjectDocContext {

  private final BlueprintContext blueprintContext;

  public ProjectDocBlueprintContextAdapter(
      final BlueprintContext blueprintContext) {
    this.blueprintContext = blueprintContext;
  }

  @Override
  public String getTitle() {
    // Reads the title entry from the key map directly and turns any non-null value into a string;
    // null when the entry is absent.
    final Object object = blueprintContext.get(BlueprintContextKeys.CONTENT_PAGE_TITLE
        .key());
    if (object != null) {
      return String.valueOf(object);
    }

    return null;
  }

  @Override
  public void setTitle(final String title) {
    // Writes through the blueprint context's own title setter rather than putting the key, unlike
    // the map-backed adapter.
    blueprintContext.setTitle(title);
  }

  @Override
  public Map<String, Object> getMap() {
    return blueprintContext.getMap();
  }

  @Override
  public String getSpaceKey() {
    return blueprintContext.getSpaceKey();
  }

  @Override
  public Object get(final String key) {
    return blueprintContext.get(key);
  }

  @Override
  public String getAsString(final String key) {
    // Converts via toString only when a value is present, keeping null for missing keys.
    final Object value = get(key);
    if (value != null) {
      return value.toString();
    }
    return null;
  }

  @Override
  public void put(final String key, final Object value) {
    blueprintContext.put(key, value);
  }

  @Override
  public String getTemplateLabel() {
    return blueprintContext.getTemplateLabel();
  }
}
