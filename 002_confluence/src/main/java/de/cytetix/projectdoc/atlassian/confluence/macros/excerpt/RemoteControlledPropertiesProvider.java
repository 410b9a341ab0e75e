/*
 * Overrides selected macro parameters and the macro body with parameters of the current HTTP
 * request, keyed by the macro's id or class ids. applyDynamicProperties first runs a
 * RemoteController for the single id and then for each class id. Then, if a request exists, it
 * writes, for each overridable name, the first non-blank request parameter named id:name into the
 * parameter map. Unlike the context-controlled variant there is no switch parameter: an id or
 * class id alone activates it.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.opensymphony.webwork.ServletActionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class RemoteControlledPropertiesProvider
{

  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private final String paramId;
  private final String paramClassIds;

  /**
   * Names of macro parameters that may be replaced; copied, so the caller's array can change
   * afterwards without effect, and must not be null.
   */
  private final String[] dynamicParameters;

  // ****************************** Constructors ******************************

  public RemoteControlledPropertiesProvider(String paramId,
      String paramClassId, String[] dynamicParameters)
  {
    this.paramId = paramId;
    this.paramClassIds = paramClassId;
    this.dynamicParameters = Arrays.copyOf(dynamicParameters,
        dynamicParameters.length);
  }

  // ********************************* Methods ********************************

  public String applyDynamicProperties(final Map<String, String> parameters,
      String body, ConversionContext conversionContext)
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
      final RemoteController remoteController = new RemoteController(parameters,
          conversionContext);
      // The remote controller is applied even when there is no request, id first and then each
      // class id in order.
      applyParameter(remoteController, hasId, ids);
      applyParameter(remoteController, hasClassIds, classIds);

      final HttpServletRequest request = ServletActionContext.getRequest();
      // Without a current request only the remote controller has run, and the original body is
      // returned.
      if (request != null)
      {
        for (String macroParamName : dynamicParameters)
        {
          // Example: id a and class ids x,y for parameter title try request parameters a:title,
          // x:title, y:title; the first non-blank value is put into the map.
          if (!applyParameter(parameters, request, macroParamName, hasId, ids))
          {
            applyParameter(parameters, request, macroParamName, hasClassIds,
                classIds);
          }
        }
        // The body follows the same precedence, read from request parameters such as a:body.
        String newBody = applyBody(request, hasId, ids);
        if (newBody == null)
        {
          newBody = applyBody(request, hasClassIds, classIds);
        }
        if (newBody != null)
        {
          return newBody;
        }
      }
    }

    return body;
  }

  /**
   * Unlike the request overload it has no early exit: every id is applied.
   */
  private void applyParameter(RemoteController remoteController, boolean hasId,
      String[] ids)
  {
    if (hasId)
    {
      for (String id : ids)
      {
        remoteController.apply(id);
      }
    }
  }

  private static boolean applyParameter(Map<String, String> parameters,
      final HttpServletRequest request, String macroParamName,
      boolean hasId, String[] ids)
  {
    if (hasId)
    {
      for (String id : ids)
      {
        String requestParamValue = getRequestParameter(request, macroParamName,
            id);
        if (StringUtils.isNotBlank(requestParamValue))
        {
          parameters.put(macroParamName, requestParamValue);
          return true;
        }
      }
    }

    return false;
  }

  private static String getRequestParameter(final HttpServletRequest request,
      String macroParamName, String id)
  {
    final String requestParamName = id + ':' + macroParamName;
    final String requestParamValue = request.getParameter(requestParamName);
    return requestParamValue;
  }

  private static String applyBody(final HttpServletRequest request,
      boolean hasId, String[] ids)
  {
    if (hasId)
    {
      for (String id : ids)
      {
        String dynamicBody = request.getParameter(id + ":body");
        if (StringUtils.isNotBlank(dynamicBody))
        {
          // Literal backslash-n sequences in the request value become line breaks.
          return StringUtils.replace(dynamicBody, "\\n", "\n");
        }
      }
    }

    return null;
  }
}
