/*
 * Writes the child pages of the current page as one navigation level. The mode comes from the
 * render-children property and is resolved once. In maze mode a single down link goes to the first
 * matching child; same-type lists every child matching the doctype filter; all lists every child;
 * none writes nothing. The filter comes from the render-children-doctypes property through
 * calcDoctypes and defaults to the current document's doctype. Each level is bracketed by the
 * context's level start and end, which write a list only in hierarchical structure.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.nav;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the children of the current document.
 */
public class ChildRenderer extends AbstractRenderer {

  // --Constants------------------------------------------------------------

  private static final Logger LOG =
      LoggerFactory.getLogger(ChildRenderer.class);

  // render-children

  private static final String SP_RENDER_CHILDREN =
      "projectdoc.macro.navigation.render-children";

  private static final String PARAM_RENDER_CHILDREN = "render-children";

  private static final String PARAM_VALUE_RENDER_CHILDREN_SPACE_DEFAULT =
      "space-default";

  private static final String PARAM_VALUE_RENDER_CHILDREN_NONE = "none";

  private static final String PARAM_VALUE_RENDER_CHILDREN_MAZE = "maze";

  private static final String PARAM_VALUE_RENDER_CHILDREN_SAME_TYPE =
      "same-type";

  private static final String PARAM_VALUE_RENDER_CHILDREN_ALL = "all";

  private static final PropertyName PROP_RENDER_CHILDREN =
      new PropertyName(SP_RENDER_CHILDREN, PARAM_RENDER_CHILDREN);

  // render-children-doctypes

  private static final String PARAM_RENDER_CHILDREN_DOCTYPES =
      "render-children-doctypes";

  private static final String SP_RENDER_CHILDREN_DOCTYPES =
      "projectdoc.macro.navigation.render-children.doctypes";

  private static final PropertyName PROP_RENDER_CHILDREN_DOCTYPES =
      new PropertyName(SP_RENDER_CHILDREN_DOCTYPES, PARAM_RENDER_CHILDREN_DOCTYPES);

  // --

  /**
   * The CSS used for rendering a child relative to the current page.
   */
  public static final String CSS_NAVIGATION_CHILD = "projectdoc-navigation-child";

  /**
   * CSS class to use for the first child.
   */
  public static final String CSS_NAVIGATION_FIRST_CHILD =
      "projectdoc-navigation-first-child";

  /**
   * CSS class to use for the last child.
   */
  public static final String CSS_NAVIGATION_LAST_CHILD =
      "projectdoc-navigation-last-child";

  /**
   * CSS class to use for the child in the middle.
   */
  public static final String CSS_NAVIGATION_MID_CHILD =
      "projectdoc-navigation-mid-child";

  // --Members--------------------------------------------------------------

  private String renderMode;

  // --Constructors---------------------------------------------------------

  ChildRenderer(final NavigationMacro.NavigationMacroContext context) {
    super(context, CSS_NAVIGATION_CHILD);
  }

  // --Methods--------------------------------------------------------------

  private String getRenderMode() {
    // Resolved on first use and cached, since both isMazeMode and render ask for it.
    // Space-default, which is also the fallback when nothing is set, maps to maze.
    if (renderMode == null) {
      renderMode = macroContext.getPropertyAsString(PROP_RENDER_CHILDREN,
          PARAM_VALUE_RENDER_CHILDREN_SPACE_DEFAULT);
      if (PARAM_VALUE_RENDER_CHILDREN_SPACE_DEFAULT.equals(renderMode)) {
        renderMode = PARAM_VALUE_RENDER_CHILDREN_MAZE;
      }
    }
    return renderMode;
  }

  public boolean isMazeMode() {
    return PARAM_VALUE_RENDER_CHILDREN_MAZE.equals(getRenderMode());
  }

  public void render() {
    final String renderMode = getRenderMode();
    // An unrecognised value falls to the default branch, which only logs a warning and writes
    // nothing, not even an empty level.
    switch (renderMode) {
    case PARAM_VALUE_RENDER_CHILDREN_NONE:
      renderNone();
      break;
    case PARAM_VALUE_RENDER_CHILDREN_MAZE:
      renderMaze();
      break;
    case PARAM_VALUE_RENDER_CHILDREN_SAME_TYPE:
      renderSameType();
      break;
    case PARAM_VALUE_RENDER_CHILDREN_ALL:
      renderAll();
      break;
    default:
      LOG.warn(
          "Unknown render mode '{}' for parent. Navigation macro renders no parent.",
          renderMode);
      break;
    }
  }

  private void renderNone() {
  }

  private void renderMaze() {
    final Page page = context.getPage();
    final Set<String> doctypes = calcDoctypes(PROP_RENDER_CHILDREN_DOCTYPES);

    renderChildren(page, doctypes, true);
  }

  private void renderSameType() {
    final Page page = context.getPage();
    final Set<String> doctypes = calcDoctypes(PROP_RENDER_CHILDREN_DOCTYPES);

    renderChildren(page, doctypes);
  }

  private void renderAll() {
    final Page page = context.getPage();

    // An empty set disables the doctype filter, so every child with a rendering document is
    // listed.
    renderChildren(page, Collections.<String>emptySet());
  }

  private void renderChildren(final Page page,
      final Set<String> requiredDoctypes) {
    renderChildren(page, requiredDoctypes, false);
  }

  private void renderChildren(final Page page,
      final Set<String> requiredDoctypes, boolean firstOnly) {
    final StringBuilder buffer = context.getBuffer();
    // The level is opened before the children are fetched, and renderLevelEnd closes it on every
    // path, including the not-available one.
    context.renderLevelStart();

    int currentIndex = -1;
    final List<RenderingPropertiesDocument> children =
        getChildren(page, requiredDoctypes);
    final int lastIndex = children.size() - 1;
    // In maze mode the loop stops after the first child, and with no matching children a
    // not-available entry is written instead. Outside maze mode an empty child list writes nothing
    // between the level markers.
    boolean mazeMode = firstOnly;
    if (!mazeMode || lastIndex >= 0) {
      for (final RenderingPropertiesDocument child : children) {
        if (!firstOnly) {
          currentIndex++;
          // Example with three children: indices 0, 1, 2 and lastIndex 2 give first, mid and last.
          // A single child gets first, because index 0 is tested before the last index.
          final String css = calcChildCssClass(currentIndex, lastIndex);
          renderDocumentLinkElement(child, css);
        } else { // firstOnly
          final String label =
              context.getI18n().getText("projectdoc-navigation-macro.down");
          renderDocumentLinkElement(child,
              CSS_NAVIGATION_FIRST_CHILD + " " + NavigationMacro.CSS_MAZE,
              label);
          break;
        }
      }
    } else {
      final I18NBean i18n = context.getI18n();
      createNotAvailableElement(buffer, CSS_NAVIGATION_CHILD,
          i18n.getText("projectdoc-navigation-macro.down"));
    }

    context.renderLevelEnd();
  }

  private String calcChildCssClass(final int currentIndex,
      final int lastIndex) {
    if (currentIndex == 0) {
      return CSS_NAVIGATION_FIRST_CHILD;
    }
    if (currentIndex == lastIndex) {
      return CSS_NAVIGATION_LAST_CHILD;
    }
    return CSS_NAVIGATION_MID_CHILD;
  }

  /**
   * Children are taken in the order getSortedChildren returns and each is turned into a rendering
   * document. Children whose document is null or whose doctype fails the filter are dropped before
   * positions are assigned, so first and last refer to the filtered list.
   */
  private List<RenderingPropertiesDocument> getChildren(final Page page,
      final Set<String> requiredDoctypes) {
    final List<RenderingPropertiesDocument> children = new ArrayList<>();
    for (final Page child : page.getSortedChildren()) {
      final RenderingPropertiesDocument document =
          macroContext.fetchRenderingDocument(child, context.getI18n());
      if (isAcceptedDoctype(requiredDoctypes, document)) {
        children.add(document);
      }
    }
    return children;
  }
}
