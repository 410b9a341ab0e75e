/*
 * Holds the state that all space list renderers share: the output buffer, the Confluence managers,
 * the macro parameters, the attribute list and an attribute accessor. Subclasses append markup to
 * the buffer, and renderValue turns one attribute value into HTML: a link for title, name and
 * url-path, an image for icon, and escaped text for everything else. toString hands back
 * everything appended so far, so one instance gathers the output of one whole list.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.space;

import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceLogo;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Renderers a list from a collection of spaces.
 */
abstract class AbstractSpaceListRenderer implements SpaceListRenderer {
  // ****************************** Inner Classes ******************************

  // ****************************** Inner Classes ******************************

  // ****************************** Constants **********************************

  protected static final String PARAM_CSS_CLASS = "css-class";

  // ****************************** Initializer ********************************

  // ****************************** Instance *********************************

  // ****************************** Constructors *******************************

  protected AbstractSpaceListRenderer(final String context,
      final ProjectdocUser user, final AttachmentManager attachmentManager,
      final SpaceManager spaceManager, final Map<String, String> parameters,
      final List<AttributeName> attributeNames) {
    this.context = context;
    this.user = user;
    this.attachmentManager = attachmentManager;
    this.spaceManager = spaceManager;
    this.parameters = parameters;
    // The I18N bean is created once per renderer from the current user, not once per space.
    this.i18n = user.createI18n();
    this.attributeNames = attributeNames;
    // The accessor gets the same parameter map, so options such as the date format apply to every
    // value this renderer writes.
    this.helper = new SpaceAttributeAccessor(user, parameters);
  }

  // ****************************** Methods ************************************

  protected void renderValue(final Space space,
      final AttributeName attributeName, final String value) {
    final String id = attributeName.getId();
    // All three ids link to the space itself: the href is the context prefix plus the encoded
    // space URL path, and the link text is the encoded value. So a value "Docs" with context
    // "/wiki" and URL path "/spaces/DOC" gives <a href="/wiki/spaces/DOC">Docs</a>.
    if ("title".equals(id) || "name".equals(id) || "url-path".equals(id)) {
      buffer.append("<a href=\"").append(context)
          .append(EncodingUtils.encodeHtmlAttributeValue(space.getUrlPath()))
          .append("\">").append(EncodingUtils.htmlEncode(value)).append("</a>");
    } else if ("icon".equals(id)) {
      renderIcon(space, value);
    } else {
      // Every other value is HTML-encoded before it is appended, so attribute text cannot inject
      // markup.
      buffer.append(EncodingUtils.htmlEncode(value));
    }
  }

  private void renderIcon(final Space space, final String value) {
    final String downloadPath = calcDownloadPath(space);
    // If no download path can be found, nothing is written for the icon.
    if (StringUtils.isNotBlank(downloadPath)) {
      buffer.append("<img class=\"entity-attribute")
          .append(" space-logo entity-logo entity-icon")
          .append("\" src=\"").append(context)
          .append(EncodingUtils.encodeHtmlAttributeValue(downloadPath))
          .append("\">").append(EncodingUtils.htmlEncode(value)).append("</img>");
    }
  }

  /**
   * Looks for an attachment named by the space key on the space description; when that path is
   * blank it falls back to the global space logo. The result may still be blank or null when
   * neither exists.
   */
  private String calcDownloadPath(final Space space) {
    final String attachmentFileName = space.getKey();
    final SpaceDescription spaceDescription = space.getDescription();
    String downloadPath = attachmentManager.getAttachmentDownloadPath(
        spaceDescription, attachmentFileName);
    if (StringUtils.isBlank(downloadPath)) {
      final SpaceLogo logo = spaceManager.getLogoForGlobalcontext();
      if (logo != null) {
        downloadPath = logo.getDownloadPath();
      }
    }
    return downloadPath;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // Returns the markup gathered so far; calling it again later also includes anything appended
    // since.
    return buffer.toString();
  }

  // --- get&set ---------------------------------------------------------------

  // --- members ---------------------------------------------------------------

  protected final String context;

  protected final ProjectdocUser user;

  protected final AttachmentManager attachmentManager;

  protected final SpaceManager spaceManager;

  protected final Map<String, String> parameters;

  protected final I18NBean i18n;

  protected final List<AttributeName> attributeNames;

  protected final SpaceAttributeAccessor helper;

  /**
   * Subclasses append straight to this builder; the initial capacity only sets its starting size,
   * and it grows as needed.
   */
  protected final StringBuilder buffer = new StringBuilder(512);
}
