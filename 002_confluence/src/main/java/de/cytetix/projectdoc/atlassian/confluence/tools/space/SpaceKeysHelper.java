/*
 * Turns macro parameters into a SpaceKeysSpecification. When both "space-key" and "space-keys" are
 * blank, it uses a specification already stored in the ConversionContext under
 * SpaceKeysSpecification.KEY, or else the search spaces of the space admin console for that
 * context. The result is stored back under that key so later macros in the same rendering reuse
 * it. When either parameter is given, a fresh SEARCH_SPACE specification is parsed and not cached.
 * isSameSpace is a standalone comparison of two content objects' space keys.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.spaces.SpaceManager;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper component to determine space keys for various situations.
 */
public class SpaceKeysHelper
{

  // ********************************* Fields *********************************

  private final SpaceAdminCenter spaceAdminCenter;
  /**
   * Used only to build the SpecificationContext for explicitly given keys.
   */
  private final SpaceManager spaceManager;
  private final LabelManager labelManager;

  // ****************************** Initializer *******************************

  public SpaceKeysHelper(final SpaceAdminCenter spaceAdminCenter,
      final SpaceManager spaceManager, final LabelManager labelManager)
  {
    this.spaceAdminCenter = spaceAdminCenter;
    this.spaceManager = spaceManager;
    this.labelManager = labelManager;
  }

  // ****************************** Business Methods **************************

  /**
   * Determines the space keys specification.
   * 
   * @param parameters
   *          the parameters of the macro.
   * @param conversionContext
   *          the current rendering context.
   * @return the specification, never <code>null</code>.
   */
  public SpaceKeysSpecification calcSearchSpaceKeys(
      final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
    final String spaceKey = MacroUtils.getParameter(parameters, "space-key",
        null);
    final String spaceKeys = MacroUtils.getParameter(parameters, "space-keys",
        null);

    return calcSearchSpaceKeys(conversionContext, spaceKey, spaceKeys);
  }

  public SpaceKeysSpecification calcSearchSpaceKeys(
      final ConversionContext conversionContext, final String spaceKey,
      final String spaceKeys)
  {
    // The guard skips building the log call entirely when debug logging is off.
    if (ProjectdocLoggingComponents.isDebugEnabled())
    {
      ProjectdocLoggingComponents.logPerformanceOnDebug(conversionContext,
          "Calculating space keys.");
    }
    final SpaceKeysSpecification spaceKeysSpec;

    // isBlank counts null, empty and whitespace-only as unspecified, so a space-key of " " with no
    // space-keys takes the default path.
    if (StringUtils.isBlank(spaceKey) && StringUtils.isBlank(spaceKeys))
    {
      if (ProjectdocLoggingComponents.isDebugEnabled())
      {
        ProjectdocLoggingComponents.logPerformanceOnDebug(conversionContext,
            "Space keys are not specified.");
      }
      spaceKeysSpec = calc(conversionContext);
      // Storing here means the first unspecified call in a rendering fixes the specification that
      // later unspecified calls return.
      conversionContext.setProperty(SpaceKeysSpecification.KEY, spaceKeysSpec);
    }
    else
    {
      if (ProjectdocLoggingComponents.isDebugEnabled())
      {
        ProjectdocLoggingComponents.logPerformanceOnDebug(conversionContext,
            "Space keys are specified.");
      }
      // The conversion context is passed on so that an @self entry can resolve to the current
      // space.
      final SpaceKeysSpecification.SpecificationContext context =
          new SpaceKeysSpecification.SpecificationContext(
              SpaceKeysSpecification.Mode.SEARCH_SPACE, spaceManager,
              labelManager, conversionContext);
      // Parsing, including label lookups for tagged entries, happens in the constructor, so it
      // runs here on every call.
      spaceKeysSpec = SpaceKeysSpecification.fromString(context, spaceKey,
          spaceKeys);
    }
    return spaceKeysSpec;
  }

  private SpaceKeysSpecification calc(
      final ConversionContext conversionContext)
  {
    final Object value = conversionContext
        .getProperty(SpaceKeysSpecification.KEY);
    final SpaceKeysSpecification spaceKeysSpec;
    // instanceof is also false for a missing (null) property, which then falls through to the
    // console.
    if (value instanceof SpaceKeysSpecification)
    {
      if (ProjectdocLoggingComponents.isDebugEnabled())
      {
        ProjectdocLoggingComponents.logPerformanceOnDebug(conversionContext,
            "Reusing space keys from context.");
      }
      spaceKeysSpec = (SpaceKeysSpecification) value;
    }
    else
    {
      if (ProjectdocLoggingComponents.isDebugEnabled())
      {
        ProjectdocLoggingComponents.logPerformanceOnDebug(conversionContext,
            "Calculating space keys with 'console search spaces'.");
      }
      final SpaceAdminConsole console = spaceAdminCenter
          .ensureConsoleFor(conversionContext);
      final List<String> spaceKeys = console.calcSearchSpaces().getSpaceKeys();
      // These keys skip any lookup. The resulting specification has no context, so calcSpaceKeys
      // returns them as given, in order.
      spaceKeysSpec = SpaceKeysSpecification.fromValidatedSpaceKeys(spaceKeys);
    }
    return spaceKeysSpec;
  }

  public static boolean isSameSpace(final SpaceContentEntityObject contentOne,
      final SpaceContentEntityObject contentTwo)
  {
    // Null on either side gives false, even when both are null.
    if (contentOne == null || contentTwo == null)
    {
      return false;
    }
    else
    {
      // Objects.equals makes two null space keys count as the same space.
      return Objects.equals(contentOne.getSpaceKey(), contentTwo.getSpaceKey());
    }
  }
}
