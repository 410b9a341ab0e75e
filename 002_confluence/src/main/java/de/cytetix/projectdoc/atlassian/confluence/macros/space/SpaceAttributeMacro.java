/*
 * Provides an inline macro without body that prints one attribute of one space as escaped text. It
 * resolves the space from the "space" parameter or from the page being rendered, and returns an
 * empty string if the space is missing or the user may not view it. The value then comes from
 * SpaceAttributeAccessor, with "description" as the default attribute.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import javax.annotation.CheckForNull;

/**
 * The whole output of one call is a single HTML-encoded string with no list markup around it.
 */
public class SpaceAttributeMacro extends LicenseMacro {
  // ****************************** Inner Classes ******************************

  // ****************************** Inner Classes ******************************

  // ****************************** Constants **********************************

  private static final String PARAM_SPACE = "space";

  private static final String PARAM_SPACE_ATTRIBUTE = "attribute";

  // ****************************** Initializer ********************************

  // ****************************** Instance *********************************

  private final SpaceManager spaceManager;

  private final ProjectdocUser user;

  // ****************************** Constructors *******************************

  public SpaceAttributeMacro(final CoreMacroServices core,
      final SpaceManager spaceManager, final ProjectdocUser user) {
    super(core);
    this.spaceManager = spaceManager;
    this.user = user;
  }

  // ****************************** Methods ************************************

  /**
   * {@inheritDoc}
   */
  @Override
  public Macro.BodyType getBodyType() {
    // With no body, the body argument passed to licensedExecute is not used.
    return Macro.BodyType.NONE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Macro.OutputType getOutputType() {
    // Inline output lets the value sit inside running text on the page.
    return Macro.OutputType.INLINE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext context)
      throws MacroExecutionException {
    // A missing space and a space the user may not view both give an empty result, so the output
    // does not reveal which of the two applied.
    final Space space = getSpace(parameters, context);
    if (space == null) {
      return "";
    }

    // A new accessor is made on each call, with this call's parameters, so "date-format" and the
    // other options apply per macro instance.
    final SpaceAttributeAccessor helper = new SpaceAttributeAccessor(user,
        parameters);
    // Without an "attribute" parameter, the space description is shown.
    final String attributeName = getParameter(parameters,
        SpaceAttributeMacro.PARAM_SPACE_ATTRIBUTE, "description");
    // The value is HTML-encoded here because, unlike in the list renderers, no renderValue step
    // encodes it.
    final String content = EncodingUtils.htmlEncode(helper.getSpaceAttributeValue(space, attributeName));

    if (content != null) {
      return content;
    }

    return "";
  }

  @CheckForNull
  private Space getSpace(final Map<String, String> parameters,
      final ConversionContext context) {
    // Without a "space" parameter, the key of the space being rendered is used, so the macro shows
    // the current space by default.
    final String spaceKey = getParameter(parameters,
        SpaceAttributeMacro.PARAM_SPACE, context.getSpaceKey());
    final Space space = spaceManager.getSpace(spaceKey);
    // The view check is done for the current user, so spaces hidden from them are treated as
    // absent.
    if (space == null || !user.hasPermissionsToView(space)) {
      return null;
    }
    return space;
  }

  // --- get&set ---------------------------------------------------------------

  // --- members ---------------------------------------------------------------
}
