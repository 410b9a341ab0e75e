package de.cytetix.projectdoc.atlassian.confluence.tools.phantom;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathTracker;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

/**
 * Common operational logic for macros that read properties from other pages.
 */
public class ReferenceHelper {
  // ---/ Members /----------------------------------------------------------
  /**
   * The logged-in user.
   */
  private final ProjectdocUser user;

  /**
   * The manager to fetch parent pages currently overriding others through the
   * configuration.
   */
  private final BootstrapManager bootstrapManager;

  /**
   * The manager to fetch page to build the business objects for the pages.
   */
  private final PageManager pageManager;

  // ---/ Constructors /-----------------------------------------------------

  /**
   * Constructor for Spring bean wiring.
   *
   * @param user the logged-in user.
   * @param bootstrapManager the manager to fetch parent pages currently
   *          overriding others through the configuration.
   * @param pageManager the manager to fetch page to build the business objects
   *          for the pages.
   */
  public ReferenceHelper(final ProjectdocUser user,
      final BootstrapManager bootstrapManager, final PageManager pageManager) {
    this.user = user;
    this.bootstrapManager = bootstrapManager;
    this.pageManager = pageManager;
  }

  // ---/ Methods /----------------------------------------------------------
  /**
   * Register a reference and handles any recursion.
   *
   * @param conversionContext the context in which the page is rendered.
   * @param pageId the identifier of the page containing the fallback data.
   * @param propertyName the name of the property to get the fallback data from.
   * @param macroId the identifier of the macro. Used for error page rendering
   *          in case of violations.
   * @return the content to use in test. If {@code null} no test is performed.
   */
  public String handleReferenceRecursion(
      final ConversionContext conversionContext, final long pageId,
      final String propertyName, final String macroId) {
    // Recursion is checked for this page and property pair only; when the path is free, null tells
    // the caller to carry on normally.
    if (!PropertyPathTracker.isPropertyRecursionFree(conversionContext, pageId,
        propertyName)) {
      // The localizer is made only on the error path, so normal rendering does not pay for it.
      final I18NBean i18n = user.createI18n();

      // Returns error page markup instead of throwing, so the macro output itself shows the
      // recursion.
      return PropertyPathTracker.renderRecursivePropertyReferencesErrorPage(
          bootstrapManager, pageManager, i18n, conversionContext, pageId,
          macroId);
    }

    return null;
  }

  /**
   * Renders an error page explaining the property paths leading to the recursion
   * problem.
   *
   * @param e the exception indicating the recursive property paths reference.
   * @param macroId the identifier of the macro. Used for error page rendering
   *          in case of violations.
   * @return an HTML code block detailing what calls to the macro caused the
   *         property recursion.
   */
  public String renderReferenceRecursion(final PropertyPathRecursionException e,
      final String macroId) {
    // Used once a recursion has already been raised as an exception; the exception carries the
    // property paths to show.
    final I18NBean i18n = user.createI18n();
    return PropertyPathTracker.renderRecursivePropertyReferencesErrorPage(
        bootstrapManager, pageManager, i18n, e, macroId);
  }
}
