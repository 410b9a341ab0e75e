/*
 * Handles space blueprint creation events by handing a fixed module key and the label "java" to
 * the shared space label listener through its two hook methods, then delegating the event to it.
 */
package de.cytetix.projectdoc.java.space;

import com.atlassian.confluence.labels.SpaceLabelManager;
import com.atlassian.confluence.plugins.createcontent.api.events.SpaceBlueprintCreateEvent;
import com.atlassian.event.api.EventListener;

import de.cytetix.projectdoc.atlassian.confluence.tools.space.AbstractSpaceLabelListener;

public class SpaceLabelListener extends AbstractSpaceLabelListener
{
  private static final String MODULE_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-java:projectdoc-space-blueprint-java-development-library";
  private static final String LABEL = "java";

  public SpaceLabelListener(SpaceLabelManager spaceLabelManager)
  {
    super(spaceLabelManager);
  }

  @Override
  protected String getModuleKey()
  {
    return MODULE_KEY;
  }

  @Override
  protected String getLabel()
  {
    return LABEL;
  }

  @Override
  @EventListener
  public void onSpaceBlueprintCreate(SpaceBlueprintCreateEvent event)
  {
    super.onSpaceBlueprintCreate(event);
  }
}
