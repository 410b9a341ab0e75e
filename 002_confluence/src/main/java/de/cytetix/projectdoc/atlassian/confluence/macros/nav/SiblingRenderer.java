/*
 * Renders the sibling part of the navigation macro. It collects documents for the children of the
 * current page's parent, filters them by doctype, finds the current page among them, and writes
 * the entries into the shared context buffer inside one level. The sibling mode decides whether
 * every collected sibling is linked or only the direct neighbours, and whether maze labels and
 * placeholders appear. A separate self mode decides how the current page's entry is drawn. Child
 * pages are rendered through the context, either nested in the current entry or once at the end of
 * the level in compact mode.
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

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiblingRenderer extends AbstractRenderer {

  // --- constants ------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(SiblingRenderer.class);

  private static final String SP_RENDER_SIBLINGS =
      "projectdoc.macro.navigation.render-siblings";
  private static final String PARAM_RENDER_SIBLINGS = "render-siblings";

  private static final String PARAM_VALUE_RENDER_SIBLINGS_SPACE_DEFAULT =
      "space-default";

  private static final String PARAM_VALUE_RENDER_SIBLINGS_NONE = "none";
  private static final String PARAM_VALUE_RENDER_SIBLINGS_IMMEDIATE =
      "immediate";
  private static final String PARAM_VALUE_RENDER_SIBLINGS_MAZE = "maze";
  private static final String PARAM_VALUE_RENDER_SIBLINGS_SAME_TYPE =
      "same-type";
  private static final String PARAM_VALUE_RENDER_SIBLINGS_ALL = "all";

  private static final PropertyName PROP_RENDER_SIBLINGS =
      new PropertyName(SP_RENDER_SIBLINGS, PARAM_RENDER_SIBLINGS);

  private static final String SP_RENDER_SELF =
      "projectdoc.macro.navigation.render-self";
  private static final String PARAM_RENDER_SELF = "render-self";
  private static final String PARAM_VALUE_RENDER_SELF_SPACE_DEFAULT =
      "space-default";
  private static final String PARAM_VALUE_RENDER_SELF_NONE = "none";
  private static final String PARAM_VALUE_RENDER_SELF_MAZE = "maze";
  private static final String PARAM_VALUE_RENDER_SELF_LINK = "link";
  private static final PropertyName PROP_RENDER_SELF =
      new PropertyName(SP_RENDER_SELF, PARAM_RENDER_SELF);

  private static final String PARAM_RENDER_SIBLINGS_DOCTYPES =
      "render-parent-doctypes";
  private static final String SP_RENDER_SIBLINGS_DOCTYPES =
      "projectdoc.macro.navigation.render-siblings.doctypes";
  private static final PropertyName PROP_RENDER_SIBLINGS_DOCTYPES =
      new PropertyName(SP_RENDER_SIBLINGS_DOCTYPES,
          PARAM_RENDER_SIBLINGS_DOCTYPES);

  public static final String CSS_NAVIGATION_SIBLING =
      "projectdoc-navigation-sibling";
  public static final String CSS_NAVIGATION_PREV_SIBLING =
      "projectdoc-navigation-prev-sibling";
  public static final String CSS_NAVIGATION_CURRENT_SIBLING =
      "projectdoc-navigation-current-sibling";
  public static final String CSS_NAVIGATION_NEXT_SIBLING =
      "projectdoc-navigation-next-sibling";
  public static final String CSS_NAVIGATION_FIRST_SIBLING =
      "projectdoc-navigation-first-sibling";
  public static final String CSS_NAVIGATION_LAST_SIBLING =
      "projectdoc-navigation-last-sibling";
  public static final String CSS_NAVIGATION_BEFORE_SIBLING =
      "projectdoc-navigation-before-sibling";
  public static final String CSS_NAVIGATION_AFTER_SIBLING =
      "projectdoc-navigation-after-sibling";

  // --- members --------------------------------------------------------------

  private final Set<String> requiredParentDoctypes;
  private String renderMode;
  private String selfRenderMode;

  // --- construction ---------------------------------------------------------

  SiblingRenderer(final NavigationMacro.NavigationMacroContext context,
      final Set<String> requiredParentDoctypes) {
    super(context, CSS_NAVIGATION_SIBLING);

    // Validate rejects null with a NullPointerException. The set decides in getSiblings whether
    // any siblings are collected at all.
    this.requiredParentDoctypes =
        Validate.notNull(requiredParentDoctypes);
  }

  // --- render ---------------------------------------------------------------

  private String getRenderMode() {
    // Resolved once; space-default, which is also the fallback when the property is unset, becomes
    // maze.
    if (this.renderMode == null) {
      this.renderMode = macroContext.getPropertyAsString(PROP_RENDER_SIBLINGS,
          PARAM_VALUE_RENDER_SIBLINGS_SPACE_DEFAULT);
      if (PARAM_VALUE_RENDER_SIBLINGS_SPACE_DEFAULT.equals(this.renderMode)) {
        this.renderMode = PARAM_VALUE_RENDER_SIBLINGS_MAZE;
      }
    }
    return this.renderMode;
  }

  private String getSelfRenderMode() {
    // Resolved once; space-default becomes maze, so by default the current entry carries the
    // localized current label.
    if (this.selfRenderMode == null) {
      this.selfRenderMode = macroContext.getPropertyAsString(PROP_RENDER_SELF,
        PARAM_VALUE_RENDER_SELF_SPACE_DEFAULT);
      if (PARAM_VALUE_RENDER_SELF_SPACE_DEFAULT.equals(this.selfRenderMode)) {
        this.selfRenderMode = PARAM_VALUE_RENDER_SELF_MAZE;
      }
    }
    return this.selfRenderMode;
  }

  @Override
  public boolean isMazeMode() {
    // Only the sibling mode counts; a self mode of maze only labels the current entry.
    return PARAM_VALUE_RENDER_SIBLINGS_MAZE.equals(getRenderMode());
  }

  @Override
  public void render() {
    final String renderMode = getRenderMode();

    switch (renderMode) {
    case PARAM_VALUE_RENDER_SIBLINGS_NONE:
      renderNone();
      break;
    case PARAM_VALUE_RENDER_SIBLINGS_IMMEDIATE:
      renderImmediate();
      break;
    case PARAM_VALUE_RENDER_SIBLINGS_MAZE:
      renderMaze();
      break;
    case PARAM_VALUE_RENDER_SIBLINGS_SAME_TYPE:
      renderSameType();
      break;
    case PARAM_VALUE_RENDER_SIBLINGS_ALL:
      renderAll();
      break;
    default:
      LOG.warn(
          "Unknown render mode '{}' for parent. Navigation macro renders no parent.",
          renderMode);
      break;
    }
  }

  // --- render ---------------------------------------------------------------

  private void renderNone() {
    // This mode reads render-self as a boolean rather than as one of the self mode values used by
    // renderSiblings. When it is true, the current page alone is written with its children nested
    // inside; otherwise nothing is written.
    final boolean renderSelf =
        this.macroContext.getPropertyAsBoolean(PROP_RENDER_SELF, false);
    if (renderSelf) {
      final Page page = this.context.getPage();
      final RenderingPropertiesDocument sibling =
          this.macroContext.fetchRenderingDocument(page, this.context.getI18n());
      this.context.renderLevelStart();
      renderDocumentLinkElementStart(sibling, CSS_NAVIGATION_CURRENT_SIBLING);
      this.context.renderChildren();
      renderDocumentLinkElementEnd();
      this.context.renderLevelEnd();
    }
  }

  private void renderImmediate() {
    final Page page = this.context.getPage();

    final Set<String> doctypes = calcDoctypes(PROP_RENDER_SIBLINGS_DOCTYPES);

    // Immediate links only the two neighbours of the current page and adds no labels or
    // placeholders.
    renderSiblings(page, doctypes, true, false);
  }

  private void renderMaze() {
    final Page page = this.context.getPage();

    final Set<String> doctypes = calcDoctypes(PROP_RENDER_SIBLINGS_DOCTYPES);

    // Maze links only the neighbours, like immediate. It adds localized labels, the
    // projectdoc-maze class, and not-available placeholders where the current page is first or
    // last.
    renderSiblings(page, doctypes, true, true);
  }

  private void renderSameType() {
    final Page page = this.context.getPage();

    final Set<String> doctypes = calcDoctypes(PROP_RENDER_SIBLINGS_DOCTYPES);

    // Same-type links every collected sibling, each with a position CSS class from
    // calcSiblingCssClass.
    renderSiblings(page, doctypes, false, false);
  }

  private void renderSiblings(final Page page,
      final Set<String> requiredDoctypes, final boolean immediate,
      final boolean mazeMode) {
    final StringBuilder buffer = this.context.getBuffer();

    this.context.renderLevelStart();

    final List<RenderingPropertiesDocument> siblings =
        getSiblings(page, requiredDoctypes);
    // The index is -1 when the current page is not among the collected siblings, for example when
    // its own doctype is filtered out.
    final int selfIndex = calcSelfIndex(siblings, page);

    final int lastSiblingIndex = siblings.size() - 1;

    // With no siblings, maze still draws prev, current and next placeholders so the maze keeps its
    // shape. The current placeholder is left out when the self mode is none.
    if (mazeMode && lastSiblingIndex < 0) {
      final I18NBean i18n = this.context.getI18n();

      createNotAvailableElement(buffer, CSS_NAVIGATION_PREV_SIBLING,
          i18n.getText("projectdoc-navigation-macro.prev"));

      final String renderSelfMode = getSelfRenderMode();
      if (!PARAM_VALUE_RENDER_SELF_NONE.equals(renderSelfMode)) {
        createNotAvailableElement(buffer, CSS_NAVIGATION_CURRENT_SIBLING,
            i18n.getText("projectdoc-navigation-macro.current"));
        if (!this.context.isCompactMode()) {
          this.context.renderChildren();
        }
      }

      createNotAvailableElement(buffer, CSS_NAVIGATION_NEXT_SIBLING,
          i18n.getText("projectdoc-navigation-macro.next"));

      // If render-self is "none", children go after the placeholders; in compact mode the call
      // after the loop renders them.
      if (PARAM_VALUE_RENDER_SELF_NONE.equals(renderSelfMode)
          && !this.context.isCompactMode()) {
        this.context.renderChildren();
      }
    }

    int currentSiblingIndex = -1;
    for (final RenderingPropertiesDocument sibling : siblings) {
      currentSiblingIndex++;

      // Example in maze mode with three siblings and self at index 0: a prev placeholder, then the
      // self entry, then sibling 1 as the next link. Sibling 2 is skipped because immediate is
      // true.
      if (selfIndex == currentSiblingIndex) {
        if (mazeMode && currentSiblingIndex == 0) {
          final I18NBean i18n = this.context.getI18n();
          createNotAvailableElement(buffer, CSS_NAVIGATION_PREV_SIBLING,
              i18n.getText("projectdoc-navigation-macro.prev"));
        }

        final String renderSelfMode = getSelfRenderMode();
        switch (renderSelfMode) {
        case PARAM_VALUE_RENDER_SELF_LINK:
          renderSelf(buffer, sibling, null);
          break;
        case PARAM_VALUE_RENDER_SELF_MAZE: {
          final String label = this.context.getI18n().getText("projectdoc-navigation-macro.current");
          renderSelf(buffer, sibling, label);
          break;
        }
        case PARAM_VALUE_RENDER_SELF_NONE:
          break;
        default:
          break;
        }

        // When self is the last sibling, a next placeholder stands in for the missing next link,
        // right after the self entry.
        if (mazeMode && lastSiblingIndex == currentSiblingIndex) {
          final I18NBean i18n = this.context.getI18n();
          createNotAvailableElement(buffer, CSS_NAVIGATION_NEXT_SIBLING,
              i18n.getText("projectdoc-navigation-macro.next"));
        }

        // In maze with self mode none, the children still appear where the self entry would be; in
        // compact mode they wait for the call after the loop.
        if (mazeMode && PARAM_VALUE_RENDER_SELF_NONE.equals(renderSelfMode)
            && !this.context.isCompactMode()) {
            this.context.renderChildren();
        }
      } else {
        // Non-immediate modes link every other sibling, while immediate modes keep only selfIndex
        // minus one and selfIndex plus one.
        if (!immediate) {
          final String cssClass = calcSiblingCssClass(currentSiblingIndex,
              lastSiblingIndex, selfIndex);
          renderDocumentLinkElement(sibling, cssClass);
        } else if (currentSiblingIndex == selfIndex - 1) {
          // In maze the neighbours get a localized prev or next label and the extra
          // projectdoc-maze class; outside maze the label is null.
          final String label = mazeMode ? this.context.getI18n()
              .getText("projectdoc-navigation-macro.prev") : null;
          final String css = mazeMode
              ? CSS_NAVIGATION_PREV_SIBLING + " projectdoc-maze"
              : CSS_NAVIGATION_PREV_SIBLING;
          renderDocumentLinkElement(sibling, css, label);
        } else if (currentSiblingIndex == selfIndex + 1) {
          final String label = mazeMode ? this.context.getI18n()
              .getText("projectdoc-navigation-macro.next") : null;
          final String css = mazeMode
              ? CSS_NAVIGATION_NEXT_SIBLING + " projectdoc-maze"
              : CSS_NAVIGATION_NEXT_SIBLING;
          renderDocumentLinkElement(sibling, css, label);
        }
      }
    }

    // In compact mode the children are rendered once, after all sibling entries and before the
    // level closes, rather than inside the current entry.
    if (this.context.isCompactMode()) {
      this.context.renderChildren();
    }
    this.context.renderLevelEnd();
  }

  private void renderSelf(final StringBuilder buffer,
      final RenderingPropertiesDocument sibling, final String label) {
    // Children are written between start and end so they nest inside the current entry; in compact
    // mode renderSiblings writes them instead.
    renderDocumentLinkElementStart(sibling, CSS_NAVIGATION_CURRENT_SIBLING,
        label);
    if (!this.context.isCompactMode()) {
      this.context.renderChildren();
    }
    renderDocumentLinkElementEnd();
  }

  private String calcSiblingCssClass(final int currentSiblingIndex,
      final int lastSiblingIndex, final int selfIndex) {
    // First and last take priority over the neighbour and before/after classes. With five siblings
    // and self at 2, the classes are first, prev, next and last. With seven siblings and self at
    // 3, index 1 gets before and index 5 gets after.
    return currentSiblingIndex == 0 ? CSS_NAVIGATION_FIRST_SIBLING
        : currentSiblingIndex == lastSiblingIndex ? CSS_NAVIGATION_LAST_SIBLING
            : currentSiblingIndex == selfIndex - 1 ? CSS_NAVIGATION_PREV_SIBLING
                : currentSiblingIndex == selfIndex + 1
                    ? CSS_NAVIGATION_NEXT_SIBLING
                    : currentSiblingIndex == selfIndex ? CSS_NAVIGATION_CURRENT_SIBLING
                        : currentSiblingIndex > selfIndex
                            ? CSS_NAVIGATION_AFTER_SIBLING
                            : CSS_NAVIGATION_BEFORE_SIBLING;
  }

  private int calcSelfIndex(final List<RenderingPropertiesDocument> siblings,
      final Page page) {
    int currentSiblingIndex = -1;
    for (final RenderingPropertiesDocument sibling : siblings) {
      currentSiblingIndex++;
      // Page ids are compared, so a different Page instance for the same page still matches; the
      // first match wins.
      if (sibling.getPage().getId() == page.getId()) {
        return currentSiblingIndex;
      }
    }
    return -1;
  }

  private void renderAll() {
    final Page page = this.context.getPage();

    // All works like same-type, except that an empty doctype set is passed instead of the
    // configured one.
    renderSiblings(page, Collections.<String> emptySet(), false, false);
  }

  private List<RenderingPropertiesDocument> getSiblings(final Page page,
      final Set<String> requiredDoctypes) {
    final List<RenderingPropertiesDocument> siblings = new ArrayList<RenderingPropertiesDocument>();

    // A page without a parent, or whose parent document is not accepted by requiredParentDoctypes,
    // has no siblings and yields an empty list.
    final Page parentPage = page.getParent();
    if (parentPage != null) {
      final RenderingPropertiesDocument parentDocument = this.macroContext
          .fetchRenderingDocument(parentPage, this.context.getI18n());
      if (!isAcceptedDoctype(this.requiredParentDoctypes, parentDocument)) {
        return siblings;
      }
      // The current page is one of its parent's children, so its own document is collected too
      // when its doctype is accepted; the order follows getSortedChildren.
      for (final Page sibling : parentPage.getSortedChildren()) {
        final RenderingPropertiesDocument document = this.macroContext
            .fetchRenderingDocument(sibling, this.context.getI18n());
        if (isAcceptedDoctype(requiredDoctypes, document)) {
          siblings.add(document);
        }
      }
    }

    return siblings;
  }
}
