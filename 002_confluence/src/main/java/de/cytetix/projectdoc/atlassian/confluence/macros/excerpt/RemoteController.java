/*
 * Parses the remote-controls macro parameter into named control values and shares them with nested
 * macros through the conversion context under CONTEXT_KEY. A macro calls provideRemoteControls
 * before rendering its body. That call remembers any controls already in the context and stores a
 * new set that inherits them. The macro then calls removeRemoteController afterwards to restore
 * that earlier set. Inner macros call apply with their id to copy matching controls into their own
 * parameter map.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.excerpt;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Support for the remote control definitions of the remote-controls
 * parameter.
 */
public class RemoteController
{
  // ********************************* Fields *********************************

  // --- constants ------------------------------------------------------------

  public static final String PARAM_REMOTE_CONTROLS = "remote-controls";

  /**
   * The context property key is the inner class's name, so every controller reads and writes the
   * same slot.
   */
  public static final String CONTEXT_KEY = RemoteControls.class.getName();

  // --- members --------------------------------------------------------------

  private final Map<String, String> parameters;

  private final ConversionContext conversionContext;

  /**
   * Set by provideRemoteControls and read by removeRemoteController, so the two must be called on
   * the same instance, in that order.
   */
  private RemoteControls parentContextRemoteControls;

  // ****************************** Inner Classes *****************************

  /**
   * The collection of remote controls.
   */
  public static final class RemoteControls
  {
    // ********************************* Fields *******************************

    // --- members --------------------------------------------------------

    private final Map<String, String> controls;

    // ****************************** Initialization ************************

    //CHECKSTYLE:OFF
    private RemoteControls(RemoteControls parentContextRemoteControls)
    {
    //CHECKSTYLE:ON
      controls = new HashMap<String, String>();

      // Inherited entries go in first so that later put calls for the same name override them.
      if (parentContextRemoteControls != null)
      {
        controls.putAll(parentContextRemoteControls.controls);
      }
    }

    // ********************************* Methods ******************************

    public Map<String, String> getControls()
    {
      // Returns the live map, so changes made by callers alter this set.
      return controls;
    }

    private void put(final String controlName, final String controlValue)
    {
      controls.put(controlName, controlValue);
    }

    public static Utils.Assignment splitKey(final String key)
    {
      return Utils.splitAssignment(key, ':');
    }

    public void apply(final String id, final Map<String, String> parameters)
    {
      String prefix = id + ':';
      int prefixLength = prefix.length();
      for (Map.Entry<String, String> entry : controls.entrySet())
      {
        String controlName = entry.getKey();
        // Only controls named id plus ':' plus at least two more characters match; for id box,
        // box:title gives parameter title, while box:t is skipped.
        if (controlName.startsWith(prefix) && controlName.length() > prefixLength + 1)
        {
          String parameterName = controlName.substring(prefixLength);
          String parameterValue = entry.getValue();
          parameters.put(parameterName, parameterValue);
        }
      }
    }
  }

  // ****************************** Initialization ****************************

  public RemoteController(final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
    this.parameters = parameters;
    this.conversionContext = conversionContext;
  }

  // ********************************* Methods ********************************

  public void provideRemoteControls()
  {
    // Captured even when this macro sets no controls of its own, so removal can restore it.
    parentContextRemoteControls = getRemoteControls();

    final String remoteControls = parameters.get(PARAM_REMOTE_CONTROLS);
    if (StringUtils.isNotBlank(remoteControls))
    {
      final RemoteControls remoteControlsInstance =
          createRemoteControls(parentContextRemoteControls, remoteControls);

      // Replaces the outer set in the context; the new set already contains the outer entries.
      conversionContext.setProperty(CONTEXT_KEY, remoteControlsInstance);
    }
  }

  public static RemoteControls createRemoteControls(final String remoteControls)
  {
    return createRemoteControls(null, remoteControls);
  }

  public static RemoteControls createRemoteControls(
      final RemoteControls parentContextRemoteControls,
      final String remoteControls)
  {
    final RemoteControls remoteControlsInstance =
        new RemoteControls(parentContextRemoteControls);

    // Entries are separated by '&'; when a name repeats, the last entry wins.
    for (final String remoteControl : Utils
        .splitByChar(remoteControls, '&'))
    {
      final Utils.Assignment assignment = Utils.splitAssignment(remoteControl);
      remoteControlsInstance.put(assignment.getId(), assignment.getValue());
    }

    return remoteControlsInstance;
  }

  public void removeRemoteController()
  {
    // Restores the outer set; with no outer set, the property is removed only when this controller
    // stored one.
    if (parentContextRemoteControls != null)
    {
      conversionContext.setProperty(CONTEXT_KEY, parentContextRemoteControls);
    }
    else
    {
      final String remoteControls = parameters.get(PARAM_REMOTE_CONTROLS);
      if (StringUtils.isNotBlank(remoteControls))
      {
        conversionContext.removeProperty(CONTEXT_KEY);
      }
    }
  }

  public void apply(final String id)
  {
    final RemoteControls remoteControls = getRemoteControls();
    if (remoteControls != null)
    {
      remoteControls.apply(id, parameters);
    }
  }

  @Nullable
  private RemoteControls getRemoteControls()
  {
    final Object instance = conversionContext.getProperty(CONTEXT_KEY);
    if (instance instanceof RemoteControls)
    {
      return (RemoteControls) instance;
    }

    return null;
  }
}
