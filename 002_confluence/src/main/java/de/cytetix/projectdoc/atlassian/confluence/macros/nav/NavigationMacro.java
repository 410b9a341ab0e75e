/*
 * Renders a nav element for the page holding the macro, with an optional heading and the output of
 * the parent renderer. NavigationMacroContext bundles the per-call state the renderers share: the
 * user, macro context, current document, page, output buffer, localizer and link creator. It also
 * builds the parent, sibling and child renderers, which read from it and append to its buffer. The
 * structure setting decides whether each level opens its own list through renderLevelStart and
 * renderLevelEnd, or whether execute wraps the items in one list. When any renderer reports maze
 * mode, the nav element gets a marker class.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.nav;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.macro.ProjectdocMacro;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.html.HtmlIdContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.link.LinkCreator;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Navigation macro to show parent, sibling and children pages of a ProjectDoc
 * document in stylized lists (using CSS classes).
 */
public class NavigationMacro extends ProjectdocMacro {
  /**
   * Encapsulates context information for rendering navigation elements.
   */
  final class NavigationMacroContext {
    private final ProjectdocUser user;

    private final ProjectdocMacroContext macroContext;

    private final RenderingPropertiesDocument currentDocument;

    private final Page page;

    private final StringBuilder buffer;

    public ProjectdocUser getUser() {
      return user;
    }

    public ProjectdocMacroContext getMacroContext() {
      return macroContext;
    }

    public RenderingPropertiesDocument getCurrentDocument() {
      return currentDocument;
    }

    public Page getPage() {
      return page;
    }

    public StringBuilder getBuffer() {
      return buffer;
    }

    public LinkCreator getLinkCreator() {
      return linkCreator;
    }

    public I18NBean getI18n() {
      return i18n;
    }

    private final LinkCreator linkCreator;

    private final I18NBean i18n;

    private final ParentRenderer parentRenderer;

    private final SiblingRenderer siblingRenderer;

    private final ChildRenderer childRenderer;

    /**
     * As an inner class, the context draws on the enclosing macro's bootstrap manager and
     * properties document service to build its link creator. A fresh one is created for each
     * execute call.
     */
    private NavigationMacroContext(final ProjectdocUser user,
        final ProjectdocMacroContext macroContext,
        final RenderingPropertiesDocument currentDocument, final Page page,
        final StringBuilder buffer) {
      this.user = user;
      this.macroContext = macroContext;
      this.currentDocument = currentDocument;
      this.page = page;
      this.buffer = buffer;

      this.i18n = user.createI18n();
      final String nameName = i18n.getText("projectdoc.doctype.common.name");
      this.linkCreator = new LinkCreator(bootstrapManager,
          propertiesDocumentService(), i18n, nameName);

      // The renderers are built last because AbstractRenderer's constructor reads macroContext and
      // i18n through the getters. The parent renderer comes first so that its required doctypes
      // can be passed to the sibling renderer.
      this.parentRenderer = new ParentRenderer(this);
      final Set<String> requiredDoctypes = parentRenderer.getRequiredDoctypes();
      this.siblingRenderer = new SiblingRenderer(this, requiredDoctypes);
      this.childRenderer = new ChildRenderer(this);
    }

    /**
     * Null until first asked, then caches the resolved structure for the rest of the call.
     */
    private Boolean compactMode;

    public boolean isCompactMode() {
      if (compactMode == null) {
        String structure = macroContext.getPropertyAsString(PROP_STRUCTURE,
            PARAM_VALUE_STRUCTURE_SPACE_DEFAULT);
        // With space-default, or with no structure set, the layout follows the renderers: flat
        // when any of them is in maze mode, hierarchical otherwise. Any value other than flat
        // counts as hierarchical.
        if (PARAM_VALUE_STRUCTURE_SPACE_DEFAULT.equals(structure)) {
          structure = isMazeMode() ? PARAM_VALUE_STRUCTURE_FLAT
              : PARAM_VALUE_STRUCTURE_HIERARCHICAL;
        }
        compactMode = PARAM_VALUE_STRUCTURE_FLAT.equals(structure);
      }
      return compactMode;
    }

    public void renderParent() {
      parentRenderer.render();
    }

    public void renderSiblings() {
      siblingRenderer.render();
    }

    public void renderChildren() {
      childRenderer.render();
    }

    public void addLink(final RenderingPropertiesDocument document,
        final String cssClasses) {
      addLink(document, cssClasses, null);
    }

    public void addLink(final RenderingPropertiesDocument document,
        final String cssClasses, final @Nullable String label) {
      // Example: css parameter "menu" and item classes "projectdoc-navigation-child
      // projectdoc-navigation-first-child" give "menu projectdoc-navigation-child
      // projectdoc-navigation-first-child". A blank parameter leaves the item classes unchanged.
      final String commonCssClasses = macroContext.getParameterAsCss(PARAM_CSS);
      final String allCssClasses =
          StringUtils.isBlank(commonCssClasses) ? cssClasses
              : commonCssClasses + ' ' + cssClasses;

      linkCreator.addLink(buffer, macroContext.getConversionContext(), document,
          allCssClasses, label);
    }

    public boolean isMazeMode() {
      // True as soon as any one of the three renderers is in maze mode.
      return parentRenderer.isMazeMode() || siblingRenderer.isMazeMode()
          || childRenderer.isMazeMode();
    }

    public void renderLevelStart() {
      // In compact mode a level writes no list of its own, because execute wraps the items in one
      // list itself.
      if (!isCompactMode()) {
        buffer.append("<ul>");
      }
    }

    public void renderLevelEnd() {
      if (!isCompactMode()) {
        buffer.append("</ul>");
      }
    }
  }

  // --Constants------------------------------------------------------------

  private static final String PARAM_LABEL = "label";

  private static final String PARAM_CSS = "css";

  private final BootstrapManager bootstrapManager;

  // structure

  private static final String SP_STRUCTURE = "projectdoc.macro.navigation.structure";

  private static final String PARAM_STRUCTURE = "structure";

  private static final String PARAM_VALUE_STRUCTURE_SPACE_DEFAULT =
      "space-default";

  private static final String PARAM_VALUE_STRUCTURE_FLAT = "flat";

  private static final String PARAM_VALUE_STRUCTURE_HIERARCHICAL =
      "hierarchical";

  private static final PropertyName PROP_STRUCTURE =
      new PropertyName(SP_STRUCTURE, PARAM_STRUCTURE);

  // --

  /**
   * CSS class to mark the navigation as balanced around the current document.
   */
  public static final String CSS_MAZE = "projectdoc-maze";

  // --Constructors---------------------------------------------------------

  protected NavigationMacro(final ProjectdocUser user,
      final CoreMacroServices services,
      final BootstrapManager bootstrapManager) {
    super(user, services);
    this.bootstrapManager = bootstrapManager;
  }

  // --Macro----------------------------------------------------------------

  public Macro.BodyType getBodyType() {
    return Macro.BodyType.NONE;
  }

  public Macro.OutputType getOutputType() {
    return Macro.OutputType.INLINE;
  }

  // --ProjectdocMacro------------------------------------------------------

  @Override
  protected String execute(final ProjectdocUser user,
      final ProjectdocMacroContext macroContext,
      final @Nullable RenderingPropertiesDocument currentDocument) {
    final ContentEntityObject entity = macroContext.getEntity();
    final StringBuilder buffer = new StringBuilder(4096);

    // When the macro's entity is not a Page, the buffer stays empty and an empty string is
    // returned.
    if (entity instanceof Page) {
      final Page page = (Page) entity;
      final NavigationMacroContext context = new NavigationMacroContext(user,
          macroContext, currentDocument, page, buffer);

      final String label = macroContext.getParameter(PARAM_LABEL);
      final boolean hasLabel = StringUtils.isNotBlank(label);
      final String encodedHtmlId;
      if (hasLabel) {
        // HtmlIdContext derives the heading id from the label. The same encoded id serves as the
        // heading's id and as the nav's aria-labelledby, which ties the two together for assistive
        // technology.
        final HtmlIdContext htmlIdContext = new HtmlIdContext(
            macroContext.getParameters(), macroContext.getConversionContext(),
            label);
        final HtmlIdContext.PageElementLocation pageElementLocation =
            htmlIdContext.getHtmlId();
        encodedHtmlId = pageElementLocation.getHtmlAttributeEncodedHtmlId();
      } else {
        encodedHtmlId = null;
      }

      // The class attribute is built in order: the fixed class, then the maze marker, then the
      // encoded css parameter. It is closed with or without aria-labelledby depending on whether a
      // label is given.
      buffer.append("<nav class=\"projectdoc-nav");

      if (context.isMazeMode()) {
        buffer.append(' ').append(CSS_MAZE);
      }

      final String css = macroContext.getParameterAsCss(PARAM_CSS);
      if (StringUtils.isNotBlank(css)) {
        buffer.append(' ').append(EncodingUtils.encodeHtmlAttributeValue(css));
      }

      if (hasLabel) {
        buffer.append("\" aria-labelledby=\"").append(encodedHtmlId)
            .append("\">");
      } else {
        buffer.append("\">");
      }

      if (hasLabel) {
        // The label is HTML-encoded as element text, while the id was already attribute-encoded by
        // HtmlIdContext.
        final String encodedLabel = EncodingUtils.htmlEncode(label);
        buffer.append("<div class=\"projectdoc-nav-heading\" id=\"")
            .append(encodedHtmlId).append("\">").append(encodedLabel)
            .append("</div>");
      }

      // Only the parent renderer is invoked here. In compact mode its items are wrapped in one
      // list; otherwise no wrapping list is written here.
      if (context.isCompactMode()) {
        buffer.append("<ul>");
      }
      context.renderParent();
      if (context.isCompactMode()) {
        buffer.append("</ul>");
      }

      buffer.append("</nav>");
    }

    return buffer.toString();
  }
}
