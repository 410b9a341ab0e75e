package de.cytetix.projectdoc.atlassian.confluence.macros.box;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders a version box.
 *
 */
public class VersionBoxMacro extends AbstractBoxMacro {
  // --- members --------------------------------------------------------------

  private final ProjectdocUser user;

  /**
   * Parameter for the version the version or component is supported since.
   */
  private static final String PARAM_SINCE = "since";

  /**
   * Parameter for the version the version or component is supported until.
   */
  private static final String PARAM_UNTIL = "until";

  // --- constructors ---------------------------------------------------------

  /**
   * The constructor.
   *
   * @param core the core macro services instance.
   * @param pageBuilderService the page builder service for resources.
   * @param spaceAdminCenter the admin center of the space.
   * @param documentService the service to access projectdoc documents.
   * @param user provides user related features.
   */
  public VersionBoxMacro(final CoreMacroServices core,
      final PageBuilderService pageBuilderService,
      final SpaceAdminCenter spaceAdminCenter,
      final ProjectdocDocumentService documentService,
      final ProjectdocUser user) {
    // Shares its three trailing strings with the question box; the user is kept for resolving
    // localized titles.
    super(core, "version", "note", "warning", "warning", pageBuilderService,
        spaceAdminCenter, documentService);
    this.user = user;
  }

  // --- operations -----------------------------------------------------------

  @Override
  protected String getTitle(final Map<String, String> parameters) {
    // An explicit title always wins; the version parameters are consulted only when it is blank.
    final String title = super.getTitle(parameters);
    if (StringUtils.isNotBlank(title)) {
      return title;
    }

    final String since = getParameter(parameters, PARAM_SINCE, null);
    final String until = getParameter(parameters, PARAM_UNTIL, null);

    final boolean hasSince = StringUtils.isNotBlank(since);
    final boolean hasUntil = StringUtils.isNotBlank(until);

    // With neither version given there is no title, so the box renders without one rather than
    // with an empty text.
    if (!hasSince && !hasUntil) {
      return null;
    }

    // The i18n bean is created only after a title is known to be needed, so boxes with explicit
    // titles skip this work.
    final I18NBean i18n = user.createI18n();

    // Exactly one of three message keys is chosen: since only, until only, or both, e.g. since
    // "1.2" and until "2.0" fill the from-to text with both values in that order.
    if (hasSince && !hasUntil) {
      return i18n.getText(
          "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-box-version.since",
          new Object[] {since});
    }
    if (!hasSince && hasUntil) {
      return i18n.getText(
          "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-box-version.until",
          new Object[] {until});
    }
    return i18n.getText(
        "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-box-version.from-to",
        new Object[] {since, until});
  }
}
