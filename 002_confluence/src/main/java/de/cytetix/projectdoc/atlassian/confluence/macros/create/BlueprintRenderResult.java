package de.cytetix.projectdoc.atlassian.confluence.macros.create;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.RenderUtils;

import javax.annotation.Nullable;

/**
 * Wrapper for a result of an attempt to render a blueprint.
 * 
 */
public class BlueprintRenderResult {
  /** the content. if set, the rendering was successful */
  @Nullable private final String content;

  /**
   * Set only by failure(); null for empty() and success() results.
   */
  @Nullable private final String blueprintModuleCompleteKey;
  @Nullable private final String contentBlueprintId;

  private BlueprintRenderResult(@Nullable final String content,
      @Nullable final String blueprintModuleCompleteKey,
      @Nullable final String contentBlueprintId) {
    this.content = content;
    this.blueprintModuleCompleteKey = blueprintModuleCompleteKey;
    this.contentBlueprintId = contentBlueprintId;
  }

  /**
   * Counts as successful because the content is the empty string, not null, so callers render
   * nothing instead of an error.
   */
  public static BlueprintRenderResult empty() {
    return new BlueprintRenderResult("", null, null);
  }

  public static BlueprintRenderResult success(final String content) {
    return new BlueprintRenderResult(content, null, null);
  }

  public static BlueprintRenderResult failure(final String moduleKey,
      final String contentBlueprintId) {
    // A null content marks the failure; isSuccessful() relies on content alone, not on the keys.
    return new BlueprintRenderResult(null, moduleKey, contentBlueprintId);
  }

  /**
   * @return the content
   */
  @Nullable
  public String getContent() {
    return content;
  }

  /**
   * @return the blueprint module complete key
   */
  @Nullable
  public String getBlueprintModuleCompleteKey() {
    return blueprintModuleCompleteKey;
  }

  /**
   * @return {@code true} if the rendering was successful, {@code false}
   *         otherwise
   */
  public boolean isSuccessful() {
    return content != null;
  }

  /**
   * @return the broken blueprint ID that could not be resolved
   */
  @Nullable
  public String getContentBlueprintId() {
    return contentBlueprintId;
  }

  /**
   * The message argument is toString(), so for a failure it reads "moduleKey contentBlueprintId";
   * either part may print as "null".
   */
  public String renderErrorMessage(final I18NBean i18n) {
    return RenderUtils.blockError(i18n.getText(
        "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.unknown-blueprint-key",
        new String[] { toString() }), "");
  }

  @Override
  public String toString() {
    if (isSuccessful()) {
      return content;
    }

    // Either key may be null here and is then printed as the text "null".
    return blueprintModuleCompleteKey + " " + contentBlueprintId;
  }
}
