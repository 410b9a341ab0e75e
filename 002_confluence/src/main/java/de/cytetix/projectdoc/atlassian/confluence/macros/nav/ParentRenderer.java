/*
 * Renders the parent part of the navigation macro and writes parent links into the shared context
 * buffer. It first resolves a render mode from the macro property. It then calls back into the
 * context so the siblings are placed inside the innermost parent level. The modes render no
 * parent, the immediate parent (maze adds an up label), or a chain of ancestors collected upward
 * until a document is rejected. The resolved mode and the doctype set are cached in fields.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.nav;

import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParentRenderer extends AbstractRenderer {

  // --- constants ------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(ParentRenderer.class);
  private static final String PARAM_RENDER_PARENT = "render-parent";

  private static final String PARAM_VALUE_RENDER_PARENT_SPACE_DEFAULT =
      "space-default";

  private static final String PARAM_VALUE_RENDER_PARENT_NONE = "none";
  private static final String PARAM_VALUE_RENDER_PARENT_IMMEDIATE =
      "immediate";
  private static final String PARAM_VALUE_RENDER_PARENT_MAZE = "maze";
  private static final String PARAM_VALUE_RENDER_PARENT_SAME_TYPE =
      "same-type";
  private static final String PARAM_VALUE_RENDER_PARENT_ROOT = "root";

  private static final String SP_RENDER_PARENT =
      "projectdoc.macro.navigation.render-parent";
  private static final PropertyName PROP_RENDER_PARENT = new PropertyName(
      SP_RENDER_PARENT, PARAM_RENDER_PARENT);

  private static final String PARAM_RENDER_PARENT_DOCTYPES =
      "render-parent-doctypes";
  private static final String SP_RENDER_PARENT_DOCTYPES =
      "render-parent.doctypes";
  private static final PropertyName PROP_RENDER_PARENT_DOCTYPES =
      new PropertyName(SP_RENDER_PARENT_DOCTYPES,
          PARAM_RENDER_PARENT_DOCTYPES);

  public static final String CSS_NAVIGATION_PARENT =
      "projectdoc-navigation-parent";
  public static final String CSS_NAVIGATION_IMMEDIATE_PARENT =
      "projectdoc-navigation-immediate-parent";
  public static final String CSS_NAVIGATION_GRAND_PARENT =
      "projectdoc-navigation-grand-parent";
  public static final String CSS_NAVIGATION_ROOT_PARENT =
      "projectdoc-navigation-root-parent";

  // --- members --------------------------------------------------------------

  private Set<String> requiredDoctypes;
  private String renderMode;

  // --- construction ---------------------------------------------------------

  ParentRenderer(final NavigationMacro.NavigationMacroContext context) {
    super(context, CSS_NAVIGATION_PARENT);
  }

  // --- render ---------------------------------------------------------------

  private String getRenderMode() {
    // The mode is read once per renderer. Space-default is also the fallback when the property is
    // unset, and it is turned into maze, so maze is the effective default.
    if (this.renderMode == null) {
      this.renderMode = macroContext.getPropertyAsString(PROP_RENDER_PARENT,
          PARAM_VALUE_RENDER_PARENT_SPACE_DEFAULT);
      if (PARAM_VALUE_RENDER_PARENT_SPACE_DEFAULT.equals(this.renderMode)) {
        this.renderMode = PARAM_VALUE_RENDER_PARENT_MAZE;
      }
    }
    return this.renderMode;
  }

  @Override
  public boolean isMazeMode() {
    // True both for an explicit maze setting and for the default, because getRenderMode maps
    // space-default to maze.
    return PARAM_VALUE_RENDER_PARENT_MAZE.equals(getRenderMode());
  }

  @Override
  public void render() {
    final String renderMode = getRenderMode();

    // An unknown value falls to the default branch, which only logs, so neither parents nor
    // siblings are written.
    switch (renderMode) {
    case PARAM_VALUE_RENDER_PARENT_NONE:
      renderNone();
      break;
    case PARAM_VALUE_RENDER_PARENT_IMMEDIATE:
      renderImmediate(null);
      break;
    case PARAM_VALUE_RENDER_PARENT_MAZE: {
        // Maze is the immediate mode with a localized up label; the non-null label also adds the
        // projectdoc-maze class in renderImmediate.
        final String label = this.context.getI18n().getText("projectdoc-navigation-macro.up");
        renderImmediate(label);
        break;
      }
    case PARAM_VALUE_RENDER_PARENT_SAME_TYPE:
      renderSameType();
      break;
    case PARAM_VALUE_RENDER_PARENT_ROOT:
      renderRoot();
      break;
    default:
      LOG.warn(
          "Unknown render mode '{}' for parent. Navigation macro renders no parent.",
          renderMode);
      break;
    }
  }

  /**
   * Cached after the first call, but renderSameType and renderRoot overwrite the field, so after a
   * root render this returns the empty set.
   */
  public Set<String> getRequiredDoctypes() {
    if (this.requiredDoctypes == null) {
      this.requiredDoctypes = calcDoctypes(PROP_RENDER_PARENT_DOCTYPES);
    }
    return this.requiredDoctypes;
  }

  private void renderNone() {
    // only render the siblings
    this.context.renderSiblings();
  }

  private void renderImmediate(final String label) {
    final Page page = this.context.getPage();

    final boolean mazeMode = label != null;

    final StringBuilder buffer = this.context.getBuffer();

    // Opens one level that holds the parent entry and then the siblings; the level is closed only
    // after the siblings are written.
    this.context.renderLevelStart();
    final Page parentPage = page.getParent();
    boolean hasParentDocument = false;
    if (parentPage != null) {
      final RenderingPropertiesDocument document = macroContext
          .fetchRenderingDocument(parentPage, this.context.getI18n());
      // A parent page that yields no rendering document is treated like no parent and gets the
      // not-available element instead.
      hasParentDocument = document != null;
      if (hasParentDocument) {
        final String css = mazeMode
            ? CSS_NAVIGATION_IMMEDIATE_PARENT + " projectdoc-maze"
            : CSS_NAVIGATION_IMMEDIATE_PARENT;
        renderDocumentLinkElement(document, css, label);
      }
    }
    if (!hasParentDocument) {
      // element that says: no parent document
      createNotAvailableElement(buffer, CSS_NAVIGATION_PARENT, label);
    }

    this.context.renderSiblings();
    this.context.renderLevelEnd();
  }

  private void renderSameType() {
    final Page page = this.context.getPage();

    this.requiredDoctypes = calcDoctypes(PROP_RENDER_PARENT_DOCTYPES);

    renderParents(page, this.requiredDoctypes);
  }

  private void renderRoot() {
    final Page page = this.context.getPage();

    // No doctype property is read here; an empty set is handed to the parent walk and is also
    // stored for getRequiredDoctypes.
    this.requiredDoctypes = Collections.emptySet();

    renderParents(page, this.requiredDoctypes);
  }

  private void renderParents(final Page page,
      final Set<String> requiredDoctypes) {
    // Parents arrive root first. For the chain A > B > C > page: A opens as root, B opens in a
    // nested level as grand parent, and C opens in another level as immediate parent. The siblings
    // go inside C, the loop closes C and B with their levels, and A is closed last.
    final List<RenderingPropertiesDocument> parents = getParents(page,
        requiredDoctypes);
    // With no collected parent nothing at all is written, not even the siblings.
    if (!parents.isEmpty()) {
      final RenderingPropertiesDocument root = parents.get(0);
      renderDocumentLinkElementStart(root, CSS_NAVIGATION_ROOT_PARENT);

      final int lastIndex = parents.size() - 1;
      if (lastIndex > 0) {
        if (lastIndex > 1) {
          for (final RenderingPropertiesDocument current : parents
              .subList(1, lastIndex)) {
            this.context.renderLevelStart();
            renderDocumentLinkElementStart(current, CSS_NAVIGATION_GRAND_PARENT);
          }
        }

        this.context.renderLevelStart();
        renderDocumentLinkElementStart(parents.get(lastIndex),
            CSS_NAVIGATION_IMMEDIATE_PARENT);
        this.context.renderSiblings();

        // close every nested level; the root element is closed below
        for (int i = lastIndex; i > 0; i--) {
          renderDocumentLinkElementEnd();
          this.context.renderLevelEnd();
        }
      } else {
        // With a single parent, that parent is both root and immediate parent, so the siblings go
        // directly inside it without an extra level.
        this.context.renderSiblings();
      }
      renderDocumentLinkElementEnd();
    }
  }

  private List<RenderingPropertiesDocument> getParents(Page page,
      final Set<String> requiredDoctypes) {
    final List<RenderingPropertiesDocument> parents = new ArrayList<RenderingPropertiesDocument>();

    // Each turn moves up one parent. The walk stops at the top of the tree or at the first parent
    // whose document is rejected, so an accepted ancestor above a rejected one is never collected.
    while (page != null) {
      page = page.getParent();
      if (page == null) {
        break;
      }
      final RenderingPropertiesDocument document =
          this.macroContext.fetchRenderingDocument(page, this.context.getI18n());

      if (!isAcceptedDoctype(requiredDoctypes, document)) {
        break;
      }
      parents.add(document);
    }

    // Documents are collected nearest first and reversed, so index 0 is the topmost collected
    // ancestor and the last index is the immediate parent.
    Collections.reverse(parents);
    return parents;
  }
}
