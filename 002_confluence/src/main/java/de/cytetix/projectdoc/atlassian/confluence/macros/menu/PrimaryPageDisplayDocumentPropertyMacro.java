package de.cytetix.projectdoc.atlassian.confluence.macros.menu;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.BootstrapManager;

import de.cytetix.projectdoc.atlassian.confluence.macros.display.DisplayDocumentPropertyMacro;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows document properties of the primary page currently open.
 * 
 * <p>
 * For all parameters not documented here refer to the display macro.
 * </p>
 */
public class PrimaryPageDisplayDocumentPropertyMacro
    extends DisplayDocumentPropertyMacro {
  // --Members--------------------------------------------------------------

  private final PageContextHelper pageHelper = new PageContextHelper();

  // --Constructors---------------------------------------------------------

  /**
   * Calls super with the given parameters.
   * 
   * @param core the core macro services.
   * @param user the service to interact with the user.
   * @param bootstrapManager required to get the context path.
   */
  public PrimaryPageDisplayDocumentPropertyMacro(
      final CoreMacroServices core, final ProjectdocUser user,
      final BootstrapManager bootstrapManager) {
    super(core, user, bootstrapManager);
  }

  // --DisplayDocumentPropertyMacro-----------------------------------------

  @Override
  protected String[] getDocuments(final Map<String, String> parameters) {
    // Outside a request with a theme page helper this returns null, and the display macro gets no
    // documents.
    final AbstractPage primaryPage = pageHelper.getPrimaryPage();
    if (null != primaryPage) {
      final String title = primaryPage.getTitle();
      final String spaceKey = primaryPage.getSpaceKey();

      // A blank space key falls back to the bare title, which the display macro resolves without a
      // space prefix.
      if (StringUtils.isNotBlank(spaceKey)) {
        // The result has the form "SPACE:Title", for example "DOC:Overview".
        return new String[] {spaceKey + ':' + title};
      } else {
        return new String[] {title};
      }
    }

    return null;
  }
}
