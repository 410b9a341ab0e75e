/*
 * Listens for space home page creation and starts a project-to-space import when the event context
 * carries a POM reference. Without a reference the event is ignored with a debug message. A
 * runtime failure of the import is logged as an error and not rethrown, so home page creation is
 * not interrupted.
 */
package de.cytetix.projectdoc.extension.maven.projects;

import com.atlassian.confluence.plugins.createcontent.api.events.SpaceBlueprintHomePageCreateEvent;
import com.atlassian.event.api.EventListener;

import de.cytetix.projectdoc.extension.maven.projects.task.ProjectToSpaceImportLauncher;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MavenSpaceCreationListener
{
  private static final Logger LOG = LoggerFactory.getLogger(MavenSpaceCreationListener.class);

  private final ProjectToSpaceImportLauncher launcher;

  public MavenSpaceCreationListener(ProjectToSpaceImportLauncher launcher)
  {
    this.launcher = launcher;
  }

  @EventListener
  public void onEvent(SpaceBlueprintHomePageCreateEvent event)
  {
    final Map<String, Object> eventContext = event.getContext();
    // Any non-null value counts as a reference, even an empty string.
    final Object pomRef = eventContext.get(Constants.FORM_PARAMETER_POM_REF);
    if (pomRef == null)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(
            "No POM found in context for " + Constants.FORM_PARAMETER_POM_REF);
      }
      return;
    }
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Space homepage created for " + pomRef);
    }

    try
    {
      launcher.doImportProjectTask(event);
    }
    catch (RuntimeException e)
    {
      if (LOG.isErrorEnabled())
      {
        LOG.error("Space homepage failed to be created for " + pomRef + ": ",
            e);
      }
    }
  }
}
