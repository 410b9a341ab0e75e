/*
 * Chooses a parent page for a page created from a template or blueprint, moves the page under it
 * and derives final page titles. handleParentPage reads the target location from the shared
 * context map and builds a per-call Helper. The Helper derives the doctype and turns space
 * properties, i18n keys or doctype metadata into a homepage reference. It then resolves that
 * reference to a page, falling back to personal, delegate and IDX spaces. The chosen parent is
 * written back into the same context map as parentPage and parentPageId. resolveTitle and the
 * title path replace '@' placeholders and append numeric suffixes so the title is unique within
 * the space.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.adjust;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContextKeys;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.ApplicationProperties;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceProperty;
import de.cytetix.projectdoc.atlassian.confluence.api.ParentPageHandler;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctype;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererService;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.MetricsWorkaround;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.ApplicationUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReference;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceId;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.parser.ConfluenceEntityParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.title.TitleTemplater;
import de.cytetix.projectdoc.atlassian.confluence.util.Appender;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.PageTitleReplacements;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifies the parent page of a given page if not assigned yet.
 */
public class ParentPageHelper implements ParentPageHandler {
  // ********************************* Logger *********************************

  private static final Logger LOG = LoggerFactory
          .getLogger(ParentPageHelper.class);

  // ******************************** Constants *******************************

  /**
   * The property key name for the default location of the doctype homepage.
   */
  public static final String PROJECTDOC_DOCTYPE_METADATA_KEY_HOMEPAGE_DEFAULT_LOCATION = "projectdoc.doctype-metadata.homepage.default-location";

  /**
   * Internal helper class.
   */
  private class Helper {
    /**
     * Built from the current user for each Helper; it supplies the localized names of the subject
     * and parent properties and the homepage titles of the doctypes.
     */
    private final I18NBean i18n;
    /**
     * The caller's own map: it is read for template keys and flags, and written with parentPage
     * and parentPageId, so the caller sees the results.
     */
    private final Map<String, Object> context;
    private final String optionalBlueprintIndexKey;
    /**
     * Space where the homepage search starts; for personalLocation it is the user's personal space
     * when one exists.
     */
    private final Space space;
    /**
     * May be null; then no subject is derived, the page is not moved and no title handling takes
     * place.
     */
    private final Page thisPage;

    private Helper(final Map<String, Object> context,
        final String optionalBlueprintIndexKey, final Space space,
        final Page thisPage) {
      this.i18n = user.createI18n();
      this.context = context;
      this.optionalBlueprintIndexKey = optionalBlueprintIndexKey;
      this.space = space;
      this.thisPage = thisPage;
    }

    /**
     * Precondition: parentPage must be non-null, because getId is called on it unconditionally;
     * both callers check this first.
     */
    private void reconfigureParentPage(Page parentPage) {
      // The flag counts only as a key, whatever its value; when it is present, the move and the
      // parentPage entry are skipped, but parentPageId is still written below.
      if (thisPage != null&& !context.containsKey("projectdoc.doNotReconfigure")) {
        // A page that is already a child of parentPage is not moved again.
        if (!PageHelper.isParentOf(thisPage, parentPage)) {
          pageManager.movePageAsChild(thisPage, parentPage);
        }

        context.put("parentPage", parentPage);
      }
      context.put("parentPageId", parentPage.getId());
    }

    /**
     * Lookup order: a homepage reference is built and resolved directly; if that fails, its title
     * is searched in several spaces. Which spaces, and in what order, depends on whether the
     * console's space is someone else's personal space. Returns null if every step fails.
     */
    @CheckForNull
    private Page calcDefaultParentPage(Map<String, Object> context,
        String defaultHomePage, String doctype, Date supposedDate) {
      final String subject = calcSubjectFromPage();

      final SpaceAdminConsole console = spaceAdminCenter.createConsoleFor(space);

      Page parentPage = null;

      final PageReference pageReference = calcHomePage(console, defaultHomePage,
          doctype, subject);
      if (pageReference != null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug(
              "Page reference for parent page search '{}' for default homepage '{}' ...",
              pageReference, defaultHomePage);
        }

        // Direct resolution comes first; the title-based searches below run only when the
        // reference itself yields no page.
        parentPage = pageReference.getPage(spaceManager, pageManager);
        if (parentPage == null) {
          final String title = pageReference.getPageTitle(spaceManager,
              pageManager);
          if (title != null) {
            final Space personalSpace = spaceManager
                .getPersonalSpace(user.getUser());
            // For another user's personal space, the order is: the current user's personal space,
            // then its delegate-space closure, then the IDX space.
            if (isForeignPersonalSpace(console, personalSpace)) {
              if (LOG.isDebugEnabled()) {
                LOG.debug("Searching in personal space for title '{}' ...",
                    title);
              }

              parentPage = getPageFromPersonalSpace(personalSpace, title);

              if (parentPage == null && personalSpace != null) {
                if (LOG.isDebugEnabled()) {
                  LOG.debug(
                      "Parent page in personal space for title '{}' not found, "
                          + "continue with delegate spaces of personal space '{}' ...",
                      title, personalSpace.getKey());
                }

                final SpaceAdminConsole personalSpaceConsole = spaceAdminCenter
                    .createConsoleFor(personalSpace);
                parentPage = personalSpaceConsole.calcFirstMatchingPage(title);

                if (parentPage == null) {
                  if (LOG.isDebugEnabled()) {
                    LOG.debug(
                        "Parent page not found in delegate space closure of personal space "
                            + "for title '{}', trying standard IDX ... '{}' ...",
                        title, personalSpace.getKey());
                  }

                  parentPage = assignDefaultPage(title);
                }
              }
            } else {
              if (LOG.isDebugEnabled()) {
                LOG.debug("Searching standard for title '{}' ...", title);
              }

              // For other spaces, the order is: the console's first matching page, then the IDX
              // space, then the current user's personal space as a last resort.
              parentPage = console.calcFirstMatchingPage(title);
              if (parentPage == null) {
                parentPage = assignDefaultPage(title);
                if (parentPage == null) {
                  parentPage = getPageFromPersonalSpace(personalSpace, title);
                }
              }
            }
          }
        }
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("No page reference for parent page search for default "
              + "homepage '{}' ...", defaultHomePage);
        }
      }

      // The title is adjusted even when no parent was found; in that case replacePlaceholders
      // leaves it unchanged, but it is still made unique in the page's own space.
      if (thisPage != null) {
        handlePageTitle(context, parentPage, thisPage, supposedDate);
      }

      if (LOG.isDebugEnabled()) {
        if (parentPage == null) {
          LOG.debug("Parent page not found.");
        } else {
          LOG.debug("Parent page '{}:{}' found.", parentPage.getSpaceKey(),
              parentPage.getDisplayTitle());
        }
      }

      return parentPage;
    }

    /**
     * Examples: console space ~a and user space ~b gives true; console space ~a equal to the
     * user's gives false; a non-personal space gives false; a null console space gives true.
     */
    private boolean isForeignPersonalSpace(final SpaceAdminConsole console,
        final Space personalSpace) {
      final Space space = console.getSpace();
      return space == null || (space.isPersonal() && (personalSpace == null
          || !space.equals(personalSpace)));
    }

    /**
     * Returns null when there is no page or the page has no properties document; calcHomePage then
     * skips the subject-specific key.
     */
    private String calcSubjectFromPage() {
      final String subject;
      if (thisPage != null) {
        final PropertiesDocument thisPropertiesDocument = parser
            .parsePropertiesDocument(thisPage);
        if (thisPropertiesDocument == null) {
          subject = null;
        } else {
          final ConversionContext baseContext = ApplicationUtils
              .createWithAppVersion(applicationProperties, thisPage);
          subject = calcDocumentSubject(baseContext, thisPropertiesDocument);
        }
      } else {
        subject = null;
      }
      return subject;
    }

    /**
     * IDX is a fixed space key; a missing page there gives null.
     */
    private Page assignDefaultPage(String title) {
      final Page parentPage = pageManager.getPage("IDX", title);
      return parentPage;
    }

    /**
     * Looks up the subject property by its localized name and renders it with a FragmentRenderer
     * bound to the document. It returns the normalized rendered value, or null when the property
     * is absent.
     */
    private String calcDocumentSubject(
        final ConversionContext baseContext,
        final PropertiesDocument propertiesDocument) {
      if (propertiesDocument != null) {
        final String subjectName = i18n
            .getText("projectdoc.doctype.common.subject");
        final DocumentProperty subjectProperty = propertiesDocument
            .getProperty(subjectName);

        final ConversionContext conversionContext = propertiesDocument
            .createContext(baseContext);

        if (subjectProperty != null) {
          final FragmentRenderer renderer = FragmentRendererHelper.create(
              spaceAdminCenter, spaceManager, pageManager, xhtmlContent,
              propertiesDocument.getProjectdocDocument(), i18n);
          // renderAndSet stores the rendered value on the property, which
          // getNormalizedRenderedValue then reads; the order matters.
          subjectProperty.renderAndSet(conversionContext, renderer);
          final String subject = subjectProperty.getNormalizedRenderedValue();
          return subject;
        }
      }

      return null;
    }

    /**
     * Wraps the projectdoc document that the service loads for the given document in a
     * PropertiesDocument; returns null when the service finds none.
     */
    @CheckForNull
    private PropertiesDocument loadProjectdocDocument(
        final ConfluenceDocument document) {
      final ConversionContext conversionContext = document.createContext();
      final PropertiesLoadContext loadContext = PropertiesLoadContext
          .createWithContext(conversionContext);

      final ProjectdocDocument projectdocDocument =
          projectdocService.getDocumentFor(spaceAdminCenter, document,
              loadContext);
      if (projectdocDocument != null) {
        final PropertiesDocument propertiesDocument = new PropertiesDocument(
            document, projectdocDocument);
        return propertiesDocument;
      }

      return null;
    }

    /**
     * Without a doctype, no reference is built. Example: subject "Security" gives the key
     * "projectdoc.subject.Security.home"; a blank subject uses only the doctype key.
     */
    private PageReference calcHomePage(final SpaceAdminConsole console,
        final String defaultHomePage, final String doctype,
        final String subject) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Calculating homepage");
      }

      if (doctype == null) {
        return null;
      } else {
        final String doctypeHomePageKey = ProjectdocDoctype
            .getHomePageTitleKey(doctype);
        final String subjectHomePageKey = StringUtils.isNotBlank(subject)
            ? "projectdoc.subject." + subject + ".home" : null;

        final PageReference pageReference = calcHomePageTitle(console,
            defaultHomePage, doctypeHomePageKey, subjectHomePageKey);
        return pageReference;
      }
    }

    /**
     * Picks the title and an anchoring homepage, then tries three reference forms in turn: an id
     * form, accepted only if its space exists; a title relative to that homepage; and finally the
     * title forced into the homepage's space.
     */
    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE",
        justification = "Checked by SpaceProperty.isBlankOriginal(...)")
    private PageReference calcHomePageTitle(final SpaceAdminConsole console,
        final String defaultHomePage, final String doctypeHomePageKey,
        final String subjectHomePageKey) {
      final SpaceProperty homePageSpaceProperty = calcHomePageProperty(
          doctypeHomePageKey, console, defaultHomePage, subjectHomePageKey);

      final Page self;
      final String title;
      // With no configured property value, the explicit defaultHomePage wins; otherwise the
      // doctype key is translated.
      if (SpaceProperty.isBlankOriginal(homePageSpaceProperty)) {
        if (StringUtils.isBlank(defaultHomePage)) {
          final String homePageTitle = i18n.getText(doctypeHomePageKey);

          if (LOG.isDebugEnabled()) {
            LOG.debug(
                "Calculating Doctype: homepageKey=" + doctypeHomePageKey
                    + ", homepageTitle=" + homePageTitle);
          }

          // A result that still starts with the key prefix is treated as untranslated; it is only
          // logged, and processing continues with that text.
          if (StringUtils.startsWith(homePageTitle, "projectdoc.doctype.")) {
            LOG.warn("Cannot translate key '" + doctypeHomePageKey
                + "' with provided resource bundle (i18n).");
          }
          self = space.getHomePage();

          // A title that contains a dot is treated as a space property key and looked up in the
          // console, using itself as the default.
          if (homePageTitle.indexOf('.') != -1) {
            title = console.getPropertyAsString(homePageTitle, homePageTitle);
          } else {
            title = homePageTitle;
          }
        } else {
          title = defaultHomePage;
          self = space.getHomePage();
        }
      } else {
        // The property's key names the space whose homepage anchors relative titles; if that space
        // does not exist, the current space's homepage is used.
        final String spaceKey = homePageSpaceProperty.getKey();
        final Space space = spaceManager.getSpace(spaceKey);
        if (space != null) {
          self = space.getHomePage();
        } else {
          self = this.space.getHomePage();
        }
        title = homePageSpaceProperty.getProperty().getOriginalValue();
      }

      // Placeholders starting with ">>" are expanded before any parsing as a reference.
      final String normalizedPageReferenceString = translatePlaceholders(title);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Calculating Homepage: title=" + normalizedPageReferenceString);
      }

      PageReference reference = PageReferenceId
          .fromString(normalizedPageReferenceString);
      if (null != reference) {
        // An id-form reference is accepted only if the space key it resolves to belongs to an
        // existing space; otherwise the title-based forms are tried.
        if (null != spaceManager
            .getSpace(reference.getSpaceKey(pageManager))) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Space for reference exists: ", reference);
          }
          return reference;
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Space does not exist, using space key={} and title={}",
                self.getSpaceKey(), normalizedPageReferenceString);
          }
        }
      }

      // The string is interpreted relative to the anchoring homepage; it is accepted if the
      // resulting space exists.
      reference = PageReferenceTitle.fromString(self,
          normalizedPageReferenceString);
      if (null != spaceManager
          .getSpace(reference.getSpaceKey(pageManager))) {
        return reference;
      }

      // Last resort: the whole string is used as a title in the anchoring homepage's space,
      // without a further existence check.
      reference = PageReferenceTitle
          .create(self.getSpaceKey(), normalizedPageReferenceString);

      if (LOG.isDebugEnabled()) {
        LOG.debug("Reference not found for '{}.{}', using {}",
            new Object[] {self.getSpaceKey(), normalizedPageReferenceString,
                reference});
      }

      return reference;
    }

    /**
     * Without a subject, the doctype property is returned as is. With a subject, the subject key
     * is queried and the doctype property is handed to the console as the second argument.
     */
    private SpaceProperty calcHomePageProperty(final String doctypeHomePageKey,
        final SpaceAdminConsole console, final String defaultHomePage,
        final String subjectHomePageKey) {
      final SpaceProperty doctypeProperty = console
          .getProperty(doctypeHomePageKey);

      final SpaceProperty spaceProperty;
      if (subjectHomePageKey != null) {
        spaceProperty = console.getProperty(subjectHomePageKey, doctypeProperty);
      } else {
        spaceProperty = doctypeProperty;
      }
      return spaceProperty;
    }

    /**
     * Sources in order: contentTemplateKey, the blueprint index key, then the template label. A
     * non-blank template key without "-template" returns null and does not consult the other two
     * sources.
     */
    private String calcDoctype() {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Calculating Doctype ...");
      }

      final String templateKey =
          Objects.toString(context.get("contentTemplateKey"), null);

      if (LOG.isDebugEnabled()) {
        LOG.debug("Calculating Doctype: templateKey=" + templateKey);
      }

      if (StringUtils.isNotBlank(templateKey)) {
        // lastIndexOf strips only the final suffix. For example, "faq-template" gives "faq", and
        // "a-template-template" gives "a-template".
        final int index = templateKey.lastIndexOf("-template");
        if (index != -1) {
          final String doctype = templateKey.substring(0, index);
          if (LOG.isDebugEnabled()) {
            LOG.debug("Calculating Doctype: doctype=" + doctype);
          }

          return doctype;
        }
      } else {
        if (optionalBlueprintIndexKey != null) {
          final String doctype = optionalBlueprintIndexKey;

          if (LOG.isDebugEnabled()) {
            LOG.debug("Calculating Doctype: doctype=" + doctype);
          }
          return doctype;
        } else {
          final String doctype =
              Objects.toString(context.get(BlueprintContextKeys.TEMPLATE_LABEL.key()),
                  null);
          if (StringUtils.isNotBlank(doctype)) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("Calculating Doctype: doctype=" + doctype);
            }
            return doctype;
          }
        }
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("Calculating Doctype: FAILED!");
      }

      return null;
    }

    /**
     * Sets the localized parent property of the page's projectdoc document to null. It does
     * nothing when the page is null or has no projectdoc document.
     */
    private void adjustParentPageToNull(Page thisPage) {
      if (thisPage != null) {
        final String parentName = i18n.getText("projectdoc.doctype.common.parent");

        final ConfluenceDocument document = new PageConfluenceDocument(thisPage);
        final ConversionContext conversionContext = document.createContext();
        final PropertiesLoadContext loadContext = PropertiesLoadContext
            .createWithContext(conversionContext);

        final ProjectdocDocument projectdocDocument =
            projectdocService.getDocumentFor(spaceAdminCenter, document,
                loadContext);
        if (projectdocDocument != null) {
          projectdocDocument.putNull(parentName);
        }
      }
    }
  }

  // ****************************** Fields ********************************

  private final ApplicationProperties applicationProperties;
  private final SpaceManager spaceManager;
  private final PageManager pageManager;
  /**
   * Used only to build PageTitleReplacements for title placeholders.
   */
  private final ContentPropertyManager contentPropertyManager;

  private final ProjectdocDocumentService projectdocService;
  private final SpaceAdminCenter spaceAdminCenter;
  /**
   * Supplies i18n, the personal space, view permission checks and the title templater.
   */
  private final ProjectdocUser user;
  private final XhtmlContentHandler xhtmlContent;
  private final ConfluenceEntityParser parser;
  private final FragmentRendererService renderer;
  private final ProjectdocDoctypeService doctypeService;

  // **************************** Initialization ******************************

  public ParentPageHelper(
          final ApplicationProperties applicationProperties,
          final ProjectdocUser user,
          final SpaceManager spaceManager,
          final PageManager pageManager,
          final ContentPropertyManager contentPropertyManager,
          final ProjectdocDocumentService projectdocService,
          final SpaceAdminCenter spaceAdminCenter,
          final XhtmlContent xhtmlContent,
          final ConfluenceEntityParser parser,
          final FragmentRendererService renderer,
          final ProjectdocDoctypeService doctypeService) {
    this.applicationProperties = applicationProperties;
    this.user = user;
    this.spaceManager = spaceManager;
    this.pageManager = pageManager;
    this.contentPropertyManager = contentPropertyManager;

    this.projectdocService = projectdocService;
    this.spaceAdminCenter = spaceAdminCenter;
    // Every XHTML access in this class goes through this MetricsWorkaround wrapper, not through
    // the injected instance.
    this.xhtmlContent = new MetricsWorkaround(xhtmlContent);
    this.parser = parser;
    this.renderer = renderer;
    this.doctypeService = doctypeService;
  }

  // ********************************* Methods ********************************

  private Page getPageFromPersonalSpace(final Space personalSpace,
      final String title) {
    // A null personal space gives null without any lookup.
    Page parentPage = null;
    if (personalSpace != null) {
      parentPage = pageManager
          .getPage(personalSpace.getKey(), title);
    }
    return parentPage;
  }

  /**
   * A null blueprint gives a null index key, so the doctype can then come only from the context.
   */
  @Override
  public Page handleParentPage(final Map<String, Object> context,
      ContentBlueprint blueprint, Space space, final Page thisPage, final Date supposedDate) {
    return handleParentPage(context, getIndexKey(blueprint), space, thisPage, supposedDate);
  }

  /**
   * With a non-blank targetLocation, the parent is recomputed even if the context already holds a
   * parentPageId, and the page's parent property is cleared. Without one, a parentPageId already
   * in the context makes this return null and leaves the context untouched.
   */
  @Override
  public Page handleParentPage(final Map<String, Object> context,
      String blueprintIndexKey, Space space, @Nullable final Page thisPage, final Date supposedDate) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Handling parent page: "
          + (thisPage == null ? "null" : thisPage.getDisplayTitle()));
    }

    final String targetLocation =
        Objects.toString(context.get("targetLocation"), null);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Handling parent page for target location: " + targetLocation);
    }

    final Page parentPage;
    if (StringUtils.isNotBlank(targetLocation)) {
      final Helper helper;
      // A user without a personal space falls back to the given space.
      if ("personalLocation".equals(targetLocation)) {
        final ConfluenceUser user = MacroUtils.getAuthenticatedUser();
        final Space personalSpace = spaceManager.getPersonalSpace(user);
        helper = new Helper(context, blueprintIndexKey,
            personalSpace != null ? personalSpace : space, thisPage);
      } else {
        helper = new Helper(context, blueprintIndexKey, space, thisPage);
      }

      final String doctype = helper.calcDoctype();
      final String defaultHomePage = calcDefaultHomepage(targetLocation, doctype);

      parentPage = helper.calcDefaultParentPage(context, defaultHomePage, doctype, supposedDate);
      if (parentPage != null) {
        helper.reconfigureParentPage(parentPage);
        // Runs only after a successful reconfiguration, so the document's parent property is
        // cleared only when a new parent has actually been assigned.
        helper.adjustParentPageToNull(thisPage);
      }
    } else {
      final Helper helper = new Helper(context, blueprintIndexKey, space, thisPage);
      // A parent id already chosen by the caller takes precedence over any computed default.
      final Object parentPageId = context.get("parentPageId");
      if (parentPageId == null) {
        final String doctype = helper.calcDoctype();
        // targetLocation is blank here, so the homepage can come only from placeholder translation
        // of that value; a null value stays null.
        final String defaultHomePage =
            calcDefaultHomepage(targetLocation, doctype);

        parentPage = helper.calcDefaultParentPage(context, defaultHomePage, doctype, supposedDate);
        if (parentPage != null) {
          helper.reconfigureParentPage(parentPage);
        }
      } else {
        parentPage = null;
      }
    }

    return parentPage;
  }

  private String calcDefaultHomepage(final String targetLocation,
      final String doctype) {
    // "defaultLocation" and "personalLocation" are resolved through the doctype metadata, while any
    // other value is taken as the homepage reference itself.
    final String plain = "defaultLocation".equals(targetLocation)
        || "personalLocation".equals(targetLocation)
        ? getCalcDefault(doctype) : targetLocation;

    // Example: a metadata value ">>..." is expanded by the title templater; a plain value or null
    // passes through unchanged.
    final String resolved = translatePlaceholders(plain);

    return resolved;
  }

  /**
   * Blank metadata and unknown doctypes both give null, so calcHomePageTitle falls back to the
   * translated doctype key.
   */
  private String getCalcDefault(final String doctypeName) {
    final ProjectdocDoctype doctype =
        doctypeService.getDoctype(doctypeName);
    if (doctype != null) {
      final String defaultValue =
          doctype.getMetadata(PROJECTDOC_DOCTYPE_METADATA_KEY_HOMEPAGE_DEFAULT_LOCATION);
      if (StringUtils.isNotBlank(defaultValue)) {
        return defaultValue;
      }
    }

    return null;
  }

  private String translatePlaceholders(final String template) {
    // Expansion requires the ">>" prefix and a length above five, that is, at least four
    // characters after the prefix. For example, ">>abcd" is expanded from "abcd", while ">>abc" is
    // returned unchanged.
    if (template != null && template.startsWith(">>") && template.length() > 5) {
      final TitleTemplater templater = new TitleTemplater(user);
      final Appender<?> buffer = templater.execute(template.substring(2));
      return buffer.toString();
    }

    return template;
  }

  private static String getIndexKey(ContentBlueprint blueprint) {
    return blueprint != null ? blueprint.getIndexKey() : null;
  }

  /**
   * No page and no blueprint key are involved, so the doctype comes only from the context; on
   * success, only parentPageId is written, and nothing is moved.
   */
  @Override
  public Page handleParentPage(final Map<String, Object> context,
      final Space space, final Date supposedDate) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Handling parent page for space: " + space.getKey());
    }

    // The cast selects the overload that takes the index key as a String.
    final Page parentPage = handleParentPage(context, (String) null, space, null, supposedDate);

    return parentPage;
  }

  /**
   * Computes the title that a page with this title would get under the given parent, without
   * saving anything. Blank titles are returned unchanged.
   */
  @Override
  public String resolveTitle(final Map<String, Object> context,
      final Long parentPageId, final String pageTitle, final Date supposedDate) {
    if (StringUtils.isBlank(pageTitle)) {
      return pageTitle;
    }

    // A transient page that carries the title and parent through placeholder replacement and the
    // uniqueness check.
    Page page = new Page();
    page.setTitle(pageTitle);

    final Page parentPage;
    if (parentPageId != null) {
      parentPage = pageManager.getPage(parentPageId.longValue());
      // A missing or unviewable parent makes this return the input title unchanged, with no
      // placeholder or uniqueness handling.
      if (parentPage == null || !user.hasPermissionsToView(parentPage)) {
        return pageTitle;
      }
      page.setParentPage(parentPage);
    } else {
      parentPage = null;
    }

    page = handlePageTitle(context, parentPage, page, supposedDate);

    return page.getDisplayTitle();
  }

  /**
   * Modifies the given page's title in place and returns the same instance. Placeholders are
   * replaced first, so uniqueness is checked against the final title.
   */
  private Page handlePageTitle(final Map<String, Object> context, final Page parentPage,
      Page page, final Date supposedDate) {
    final PageTitleReplacements replacer = new PageTitleReplacements(
        spaceManager, contentPropertyManager);

    // The same space drives both the stub used for replacement and the uniqueness lookup; null
    // disables the uniqueness check.
    final Space space = calcSpace(parentPage, page);

    final String pageTitle = replacePlaceholders(context, parentPage, page, replacer, space, supposedDate);

    makePageTitleUnique(page, space, pageTitle);

    return page;
  }

  /**
   * Appends " - n" with n counting from 1 until a title is free. For example, if "Notes" and
   * "Notes - 1" exist, the page becomes "Notes - 2"; the suffix is added to the base title, not
   * chained.
   */
  private void makePageTitleUnique(Page page, final Space space,
                                   final String pageTitle) {
    if (space != null) {
      Page alreadyExists = pageManager.getPage(space.getKey(), pageTitle);
      // An existing page with the same id is the page itself, so it keeps its title.
      if (alreadyExists != null && page.getId() != alreadyExists.getId()) {
        int i = 1;
        String newTitle = pageTitle;
        do {
          newTitle = pageTitle + " - " + i;
          alreadyExists = pageManager.getPage(space.getKey(), newTitle);
          i++;
        } while (alreadyExists != null);

        page.setTitle(newTitle);
      }
    }
  }

  private String replacePlaceholders(final Map<String, Object> context,
      final Page parentPage,
      Page page,
      final PageTitleReplacements replacer,
      final Space space, final Date supposedDate) {
    String pageTitle = page.getTitle();
    // Only titles that contain '@' are processed, and only when a parent is known; otherwise the
    // title is returned as it is.
    if (pageTitle != null && pageTitle.indexOf('@') != -1) {
      // A separate stub gives the replacer the parent and space context without changing the real
      // page until the result is known.
      final Page stub = new Page();

      if (parentPage != null) {
        stub.setParentPage(parentPage);
        if (space != null) {
          stub.setSpace(space);
        }
        stub.setTitle(pageTitle);
        pageTitle = replacer.replaceAll(stub, context, supposedDate, user);

        page.setTitle(pageTitle);
      }
    }
    return pageTitle;
  }

  /**
   * Prefers the parent's space over the page's own space; this matters for transient pages, whose
   * own space may be unset.
   */
  private Space calcSpace(final Page parentPage, Page page) {
    final Space space;
    if (parentPage != null) {
      space = parentPage.getSpace();
    } else {
      space = page.getSpace();
    }

    // A space the user cannot view is treated as absent, which skips setting the stub's space and
    // the uniqueness check.
    if (space == null || !user.hasPermissionsToView(space)) {
      return null;
    }
    return space;
  }
}
