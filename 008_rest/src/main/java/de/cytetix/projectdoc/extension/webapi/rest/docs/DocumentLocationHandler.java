/*
 * Resolves the parent page under which a new document is placed, from a location string. That
 * string is a page title, a numeric page id in braces, or one of the constants homepage,
 * space-homepage and doctype-homepage in braces. Location.fromString turns the raw string into a
 * typed value, and calcParentPage then looks the page up through the page manager, the space
 * manager or the parent page handler, depending on that type. When no page, space or required
 * space key is found, the result is an IllegalArgumentException, except that homepage falls back
 * to the space home page.
 */
package de.cytetix.projectdoc.extension.webapi.rest.docs;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.api.ParentPageHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the location of documents.
 */
public class DocumentLocationHandler {
  // ////////////////////////////////////////////////////////////////////////
  // constants
  // ////////////////////////////////////////////////////////////////////////

  /** Used in enum values defining the location. */
  private static enum LocationType {
    HOMEPAGE("homepage"),

    SPACE_HOMEPAGE("space-homepage"),

    DOCTYPE_HOMEPAGE("doctype-homepage"),

    /**
     * Chosen when the braced text parses as a long, e.g. "{42}".
     */
    PAGE_ID("page-id"),

    /**
     * fromString never compares against this id; it assigns the type as the fallback for
     * everything not recognized.
     */
    PAGE_TITLE("default");

    private final String id;

    private LocationType(final String id) {
      this.id = id;
    }

    /**
     * Exact, case-sensitive comparison: "{Homepage}" does not match and is treated as a title.
     */
    private boolean matches(final String normalizedLocation) {
      return id.equals(normalizedLocation);
    }
  }

  // ////////////////////////////////////////////////////////////////////////
  // fields
  // ////////////////////////////////////////////////////////////////////////

  private final SpaceManager spaceManager;
  private final PageManager pageManager;
  private final ParentPageHandler parentPageHandler;

  // ////////////////////////////////////////////////////////////////////////
  // construction
  // ////////////////////////////////////////////////////////////////////////

  public DocumentLocationHandler(final SpaceManager spaceManager,
      final PageManager pageManager,
      final ParentPageHandler parentPageHandler) {
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.parentPageHandler = parentPageHandler;
  }

  // ////////////////////////////////////////////////////////////////////////
  // implementation
  // ////////////////////////////////////////////////////////////////////////

  private static final class Location {
    /**
     * Only set for PAGE_ID; location is null then, and the reverse holds for the other types.
     */
    private final Long pageId;
    private final String location;
    private final LocationType type;

    private Location(final String location, final LocationType type) {
      this.pageId = null;
      this.location = location;
      this.type = type;
    }

    private Location(final Long pageId) {
      this.pageId = pageId;
      this.location = null;
      this.type = LocationType.PAGE_ID;
    }

    private static Location fromString(final String locationString) {
      if (StringUtils.isNotBlank(locationString)) {
        final int length = locationString.length();
        // Strings of two characters or fewer, such as "{}", are always taken as literal titles.
        if (length > 2) {
          final char firstChar = locationString.charAt(0);
          // A leading backslash escapes the brace: "\{homepage}" becomes the title "{homepage}".
          if (firstChar == '\\') {
            if (locationString.charAt(1) == '{') {
              return new Location(locationString.substring(1),
                  LocationType.PAGE_TITLE);
            }
          } else if (firstChar == '{' && locationString.charAt(length - 1) == '}') {
            // Strips the braces, so "{space-homepage}" yields "space-homepage".
            final String normalizedLocation =
                locationString.substring(1, length - 1);
            try {
              // Any long parses, including negative ones like "{-5}".
              final long pageId = Long.parseLong(normalizedLocation);
              return new Location(Long.valueOf(pageId));
            } catch (final NumberFormatException e) {
              if (LocationType.HOMEPAGE.matches(normalizedLocation)) {
                return new Location(normalizedLocation, LocationType.HOMEPAGE);
              }

              if (LocationType.DOCTYPE_HOMEPAGE
                  .matches(normalizedLocation)) {
                return new Location(normalizedLocation,
                    LocationType.DOCTYPE_HOMEPAGE);
              }

              if (LocationType.SPACE_HOMEPAGE
                  .matches(normalizedLocation)) {
                return new Location(normalizedLocation,
                    LocationType.SPACE_HOMEPAGE);
              }
              // ignore non-parsable values
            }
          }
        }
      }

      // Reached for unbraced titles, unrecognized constants such as "{foo}" (kept with braces),
      // and a backslash not followed by a brace, which stays in the title.
      return new Location(locationString, LocationType.PAGE_TITLE);
    }

    public Long getPageId() {
      return pageId;
    }

    public String getLocation() {
      return location;
    }

    public LocationType getType() {
      return type;
    }

    @Override
    public String toString() {
      // Prints whichever of id or location is set; "{42}" prints as "42" in error messages.
      final StringBuilder buffer = new StringBuilder(64);
      if (pageId != null) {
        buffer.append(pageId);
      }
      if (location != null) {
        buffer.append(location);
      }
      return buffer.toString();
    }
  }

  public Page calcParentPage(final ProjectDocContext context,
      final String spaceKey, final String location)
      throws IllegalArgumentException {
    // Rejected here because fromString would otherwise turn it into a blank title lookup.
    if (StringUtils.isBlank(location)) {
      throw new IllegalArgumentException(
          "Location must be the title of the parent page or a constant: "
              + "{homepage}, {space-homepage}, or "
              + "{doctype-homepage}");
    }

    final Location locationValue = Location.fromString(location);
    final LocationType locationType = locationValue.getType();
    switch (locationType) {
    case PAGE_ID:
      final Page parentPage =
          pageManager.getPage(locationValue.getPageId().longValue());
      if (parentPage == null) {
        throw new IllegalArgumentException(
            "Cannot locate parent page in space " + spaceKey + ": "
                + locationValue);
      }
      return parentPage;

    case HOMEPAGE:
    case DOCTYPE_HOMEPAGE:
      final Space space = spaceManager.getSpace(spaceKey);
      if (space == null) {
        throw new IllegalArgumentException("Unknown space for key: "
            + spaceKey);
      }
      // Writes into the caller's context before delegating, so the caller sees this entry
      // afterwards.
      context.put("targetLocation", "defaultLocation");
      final Page p =
          parentPageHandler.handleParentPage(context.getMap(), space);
      // Both constants share the handler call; they differ only when it finds nothing.
      if (p == null) {
        if (locationType == LocationType.DOCTYPE_HOMEPAGE) {
          throw new IllegalArgumentException(
              "Cannot locate parent page in space " + spaceKey + ": "
                  + locationValue);
        }
        // homepage falls back to the space home page, while doctype-homepage has already failed
        // above.
        return space.getHomePage();
      }
      return p;

    case SPACE_HOMEPAGE:
      // space-homepage skips the parent page handler and always uses the space's own home page.
      final Space s = spaceManager.getSpace(spaceKey);
      if (s == null) {
        throw new IllegalArgumentException("Unknown space for key: "
            + spaceKey);
      }
      return s.getHomePage();

    default:
      // Title lookup is scoped to one space, so a key is required only on this path.
      if (StringUtils.isBlank(spaceKey)) {
        throw new IllegalArgumentException("Space key must be set!");
      }

      // The title is used exactly as parsed, so an unrecognized constant such as "{foo}" is looked
      // up with its braces.
      final Page page = pageManager.getPage(spaceKey, locationValue.getLocation());
      if (page == null) {
        throw new IllegalArgumentException(
            "Cannot locate parent page in space " + spaceKey + ": "
                + locationValue);
      }
      return page;
    }
  }
}
