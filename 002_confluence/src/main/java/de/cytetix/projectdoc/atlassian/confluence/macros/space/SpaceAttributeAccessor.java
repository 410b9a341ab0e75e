/*
 * Maps an attribute id to the display text of that attribute for a given space, on behalf of the
 * current user. Absent values and unknown ids give an empty string, so callers can append or
 * encode the result without null checks. Dates follow the optional "date-format" parameter or the
 * user's own format. The lists of groups and users with view permission are shown only to space
 * administrators or system administrators. For everyone else those ids give "-".
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.space;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceGroup;
import com.atlassian.confluence.spaces.SpaceStatus;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to attributes of spaces.
 */
final class SpaceAttributeAccessor {
  // ****************************** Inner Classes ******************************

  // ****************************** Inner Classes ******************************

  // ****************************** Constants **********************************

  private static final Logger LOG = LoggerFactory
      .getLogger(SpaceAttributeAccessor.class);

  /**
   * The optional date format as pattern.
   */
  private static final String PARAM_DATE_FORMAT = "date-format";

  // ****************************** Initializer ********************************

  // ****************************** Instance *********************************

  private final ProjectdocUser user;

  /**
   * Read only by the date formatting, for its pattern parameter.
   */
  private final Map<String, String> parameters;

  // ****************************** Constructors *******************************

  SpaceAttributeAccessor(final ProjectdocUser user,
      final Map<String, String> parameters) {
    this.user = user;
    this.parameters = parameters;
  }

  // ****************************** Methods ************************************

  String getSpaceAttributeValue(final Space space, final String attributeName) {
    // Cases that find nothing break out of the switch and fall through to the empty string at the
    // end.
    switch (attributeName) {
    case "creation-date":
      // Both date attributes use the same format helper, so one "date-format" pattern applies to
      // the creation and the modification date alike.
      return format(parameters, space.getCreationDate());
    case "creator":
      final ConfluenceUser creator = space.getCreator();
      if (creator != null) {
        return toString(creator.getFullName());
      }
      break;
    case "description":
      final SpaceDescription description = space.getDescription();
      if (description != null) {
        // The description body is returned as stored, without any escaping here; the renderers and
        // the macro encode it later.
        return toString(description.getBodyAsString());
      }
      break;
    // The labels the user may see are joined with ", ". No description or no labels gives "".
    case "labels": {
      final SpaceDescription labelsDescription = space.getDescription();
      if (labelsDescription != null) {
        final ConfluenceUser confluenceUser = user.getUser();
        final List<Label> labels = labelsDescription.getLabelsForDisplay(confluenceUser);
        // The capacity is a rough guess of 16 characters per label; the builder grows when it is
        // too small.
        final StringBuilder buffer = new StringBuilder(labels.size() * 16);
        for (final Label label : labels) {
          buffer.append(label.getDisplayTitle()).append(", ");
        }
        // Every label appends a trailing ", ". So "a, b, " (length 6) is cut to length 4, which
        // gives "a, b".
        int length = buffer.length();
        if (length > 0) {
          buffer.setLength(length - 2);
        } else {
          // An empty builder means there were no labels, so the switch falls through to the empty
          // string.
          break;
        }
        return buffer.toString();
      }
      break;
    }
      case "title":
        return toString(space.getDisplayTitle());
    case "homepage-title":
      final Page page = space.getHomePage();
      if (page != null) {
        return toString(page.getDisplayTitle());
      }
      break;
    case "key":
      return toString(space.getKey());
      case "last-modification-date":
        return format(parameters, space.getLastModificationDate());
      case "last-modifier":
        final ConfluenceUser lastModifier = space.getLastModifier();
        if (lastModifier != null) {
          return lastModifier.getFullName();
        }
        break;
      case "name":
        return toString(space.getName());
      case "space-status":
        SpaceStatus status = space.getSpaceStatus();
        if (status != null) {
          // The status is returned through its toString value, not through the translation bundle.
          return status.toString();
        }
        break;
      case "space-type":
        SpaceType spaceType = space.getSpaceType();
        if (spaceType != null) {
          // The space type is shown as translated text, looked up with the type's I18N key for the
          // current user.
          final I18NBean i18n = user.createI18n();
          final String i18nKey = spaceType.toI18NKey();
          return toString(i18n.getText(i18nKey));
        }
        break;
      case "space-group":
        SpaceGroup spaceGroup = space.getSpaceGroup();
        if (spaceGroup != null) {
          return toString(spaceGroup.getName());
        }
        break;
      case "type":
        return toString(space.getType());
      case "url-path":
        return toString(space.getUrlPath());
      case "groups": {
        // Users without admin rights on this space who are not system administrators get "-"
        // instead of the list, which is never empty-looking.
        if (!user.hasPermissionsToAdminister(space)
            && !user.isSystemAdministrator()) {
          return "-";
        }
        final StringBuilder buffer = new StringBuilder(64);
        for (final SpacePermission spacePermission : space.getPermissions()) {
          // Only VIEWSPACE entries count. Entries without a group, such as user permissions, are
          // skipped because their group is blank.
          if ("VIEWSPACE".equals(spacePermission.getType())) {
            String group = spacePermission.getGroup();
            if (StringUtils.isNotBlank(group)) {
              // The separator goes before every entry except the first, so the result has no
              // trailing ", ".
              if (buffer.length() > 0) {
                buffer.append(", ");
              }
              buffer.append(group);
            }
          }
        }
        return buffer.toString();
      }
      case "users": {
        if (!user.hasPermissionsToAdminister(space)
            && !user.isSystemAdministrator()) {
          return "-";
        }
        final StringBuilder buffer = new StringBuilder(64);
        for (final SpacePermission spacePermission : space.getPermissions()) {
          if ("VIEWSPACE".equals(spacePermission.getType())) {
            // Only permissions granted to a single user have a user subject; group grants are
            // skipped here.
            ConfluenceUser confluenceUser = spacePermission.getUserSubject();
            if (confluenceUser != null) {
              String name = confluenceUser.getFullName();
              // The login name stands in when the full name is blank, so each user shows up with
              // some name.
              if (StringUtils.isBlank(name)) {
                name = confluenceUser.getName();
              }
              if (buffer.length() > 0) {
                buffer.append(", ");
              }
              buffer.append(name);
            }
          }
        }
        return buffer.toString();
      }
      default:
        // Unknown ids are only logged at debug level and fall through to the empty result.
        if (LOG.isDebugEnabled()) {
          LOG.debug("Unknow space attribute '{}'. Returning empty string.", attributeName);
        }
        break;
    }
    return "";
  }

  /**
   * Without a "date-format" parameter the user's default DateFormatter is used; otherwise the
   * user's DateFormat built from that pattern, so the same date can look different per macro call.
   */
  private String format(final Map<String, String> parameters, final Date date) {
    final String pattern = MacroUtils.getParameter(parameters,
        SpaceAttributeAccessor.PARAM_DATE_FORMAT, null);
    if (pattern == null) {
      final DateFormatter formatter = user.getDateFormatter();
      return formatter.format(date);
    } else {
      final DateFormat formatter = user.getDateFormat(pattern);
      return formatter.format(date);
    }
  }

  /**
   * Turns a null input into "", which keeps the empty-string result for absent values.
   */
  private static String toString(final String input) {
    return Objects.toString(input, "");
  }

  // --- get&set ---------------------------------------------------------------

  // --- members ---------------------------------------------------------------
}
