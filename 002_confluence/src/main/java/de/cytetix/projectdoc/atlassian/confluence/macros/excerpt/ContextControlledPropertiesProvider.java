/*
 * Overrides selected macro parameters and the macro body with properties looked up from the
 * rendering context, but only when the macro's context-controlled parameter is true. The
 * constructor fixes the names of an id parameter, a class-ids parameter and the parameters that
 * may be overridden. applyDynamicProperties reads the id and class ids from the macro parameters
 * and, for each overridable name, writes the first non-blank property named id:name into the
 * parameter map in place. The single id is tried before the class ids, both for parameters and for
 * the body, and the original body is returned when no non-blank body property is found.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyFromContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ContextControlledPropertiesProvider
{

  // ********************************* Fields *********************************

  public static final String PARAM_CONTEXT_CONTROLLED =
      "context-controlled";

  // --- members --------------------------------------------------------------

  private final String paramId;
  private final String paramClassIds;

  /**
   * Names of the macro parameters that may be replaced; the array is copied, so later changes to
   * the caller's array have no effect, and a null array fails with a NullPointerException.
   */
  private final String[] dynamicParameters;

  // ****************************** Constructors ******************************

  public ContextControlledPropertiesProvider(String paramId,
      String paramClassId, String[] dynamicParameters)
  {
    this.paramId = paramId;
    this.paramClassIds = paramClassId;
    this.dynamicParameters = Arrays.copyOf(dynamicParameters,
        dynamicParameters.length);
  }

  // ********************************* Methods ********************************

  public String applyDynamicProperties(final Map<String, String> parameters,
      String body, PropertyFromContextHelper propertyFromContext)
  {
    // A missing parameter defaults to false, so parameters and body stay untouched unless the flag
    // is set.
    final boolean isContextControlled = MacroUtils.getParameterAsBoolean(
        parameters, PARAM_CONTEXT_CONTROLLED, "false");

    if (isContextControlled)
    {
      final String id =
          MacroUtils.getParameter(parameters, paramId, null);
      final String classIdsString =
          MacroUtils.getParameter(parameters, paramClassIds, null);

      final boolean hasId = StringUtils.isNotBlank(id);
      final boolean hasClassIds = StringUtils.isNotBlank(classIdsString);

      final String[] ids = hasId ? new String[] { id } : new String[0];
      final String[] classIds = hasClassIds ? Utils.splitByComma(classIdsString)
          : new String[0];

      if (hasId || hasClassIds)
      {
        for (String macroParamName : dynamicParameters)
        {
          // Example: id a, class ids x,y and parameter title try a:title, then x:title, then
          // y:title; the first non-blank value wins.
          if (!applyParameter(parameters, propertyFromContext, macroParamName,
              hasId, ids))
          {
            applyParameter(parameters, propertyFromContext, macroParamName,
                hasClassIds, classIds);
          }
        }

        String newBody = applyBody(propertyFromContext, ids, hasId);
        if (newBody == null)
        {
          newBody = applyBody(propertyFromContext, classIds, hasClassIds);
        }
        if (newBody != null)
        {
          return newBody;
        }
      }
    }

    return body;
  }

  private static boolean applyParameter(Map<String, String> parameters,
      PropertyFromContextHelper propertyFromContext, String macroParamName,
      boolean hasId, String[] ids)
  {
    if (hasId)
    {
      for (String id : ids)
      {
        String propertyValue = getPropertyFromContext(propertyFromContext, id,
            macroParamName);
        if (StringUtils.isNotBlank(propertyValue))
        {
          parameters.put(macroParamName, propertyValue);
          // Stops at the first match and tells the caller to skip the class ids; the put requires
          // a mutable parameter map.
          return true;
        }
      }
    }

    return false;
  }

  private static String getPropertyFromContext(
      PropertyFromContextHelper propertyFromContext, String id,
      String macroParamName)
  {
    final String propertyName = id + ':' + macroParamName;
    final String propertyValue =
        propertyFromContext.getRenderedNormalizedProperty(propertyName, null);
    return propertyValue;
  }

  private static String applyBody(PropertyFromContextHelper propertyFromContext,
      String[] ids, boolean hasId)
  {
    if (hasId)
    {
      for (String id : ids)
      {
        String dynamicBody = propertyFromContext
            .getRenderedNormalizedProperty(id + ":body", null);
        if (StringUtils.isNotBlank(dynamicBody))
        {
          return StringUtils.replace(dynamicBody, "\\n", "\n");
        }
      }
    }

    return null;
  }

}
