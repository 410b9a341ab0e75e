/*
 * Backs the ProjectDocContext contract with a private map that starts empty, taking only the space
 * key and the parent page ID from the wrapped ConversionContext. Title and template label exist
 * only after being put into this map, so both read as null until then.
 */
package de.cytetix.projectdoc.atlassian.confluence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of the {@link ProjectDocContext} to access information from
 * the {@link ConversionContext}.
 */
public class ProjectDocConversionContextAdapter implements ProjectDocContext {

  // ********************************* Fields *********************************

  private final ConversionContext conversionContext;

  /**
   * Filled only by put and setTitle; nothing from the conversion context is copied in.
   */
  private final Map<String, Object> contextMap = new HashMap<String, Object>();

  public ProjectDocConversionContextAdapter(
      final ConversionContext conversionContext) {
    this.conversionContext = conversionContext;
  }

  @Override
  public String getTitle() {
    final Object object = get(BlueprintContextKeys.CONTENT_PAGE_TITLE
        .key());
    if (object != null) {
      return String.valueOf(object);
    }

    return null;
  }

  @Override
  public void setTitle(final String title) {
    put(BlueprintContextKeys.CONTENT_PAGE_TITLE.key(), title);
  }

  @Override
  public Map<String, Object> getMap() {
    return contextMap;
  }

  @Override
  public String getSpaceKey() {
    return conversionContext.getSpaceKey();
  }

  @Override
  public Object get(final String key) {
    // Every key but parentPageId is answered from the local map; a value put under parentPageId is
    // stored but never read back.
    if(!"parentPageId".equals(key)){
      return contextMap.get(key);
    }
    
    // The parent page ID is the ID of the entity being converted, as a string; null when the
    // conversion has no entity.
    final ContentEntityObject entity = conversionContext.getEntity();
    if (entity != null) {
      final String entityId = entity.getIdAsString();
      return entityId;
    }

    return null;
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
    contextMap.put(key, value);
  }

  @Override
  public String getTemplateLabel() {
    return Objects.toString(get(BlueprintContextKeys.TEMPLATE_LABEL.key()),
        null);
  }
}
