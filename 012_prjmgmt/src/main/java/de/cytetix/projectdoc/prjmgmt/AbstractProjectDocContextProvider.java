package de.cytetix.projectdoc.prjmgmt;

import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;

import java.util.Map;
import java.util.Objects;

/**
 * Light base for the context providers of this add-on that bring their own collaborators: offers
 * the space key element and the final title entries of a blueprint context.
 */
public abstract class AbstractProjectDocContextProvider
    extends AbstractBlueprintContextProvider
{
  // --- business ---------------------------------------------------------------------------------

  /**
   * Adds the storage-format element referring to the context's space.
   */
  protected void addSpaceKeyElementContext(final BlueprintContext blueprintContext)
  {
    // The space key is put into the attribute unencoded.
    blueprintContext.put("spaceKeyElement",
        "<ri:space ri:space-key=\"" + blueprintContext.getSpaceKey() + "\" />");
  }

  /**
   * Writes the page title under "title" and, unless preserving is requested, into the document's
   * title property; both get the same value.
   */
  protected void updateContextFinally(final BlueprintContext blueprintContext)
  {
    // The title may be null; it is still written under "title".
    final String title =
        Objects.toString(blueprintContext.get(BlueprintContextKeys.CONTENT_PAGE_TITLE.key()), null);

    // Writes go to the context's map directly.
    final Map<String, Object> map = blueprintContext.getMap();

    map.put("title", title);

    // The document's title property is only overwritten when the patch marker to preserve it is
    // absent.
    if (blueprintContext.get("projectdoc.patch.preserveTitle") == null)
    {
      map.put("projectdoc.doctype.common.title", title);
    }
  }
}
