/*
 * Listens for blueprint page creation events and starts a project import for version pages. An
 * import starts only when the blueprint index key is 'version', the context's create-pages flag is
 * the string 'true', and the create-pages veto is not the string 'true'.
 */
package de.cytetix.projectdoc.extension.maven.projects;

import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.event.api.EventListener;

import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageCreationListener;
import de.cytetix.projectdoc.extension.maven.projects.task.ProjectImportLauncher;

import java.util.Map;

public class MavenPageCreationListener implements PageCreationListener
{
  private ProjectImportLauncher launcher;

  public MavenPageCreationListener(ProjectImportLauncher launcher)
  {
    this.launcher = launcher;
  }

  @EventListener
  public void onBlueprintCreateEvent(BlueprintPageCreateEvent event) {
    if(!blueprintKeyIsRelevant(event))
    {
      return;
    }
    
    final Map<String, Object> context = event.getContext();
    if (!"true".equals(context.get("de.cytetix.projectdoc.create-pages-veto")))
    {
      if ("true".equals(context.get("de.cytetix.projectdoc.create-pages")))
      {
        // Set to 'false' before launching, so the same context cannot trigger a second import.
        context.put("de.cytetix.projectdoc.create-pages", "false");

        try
        {
          launcher.doImportProjectTask(event);
        }
        catch (RuntimeException e)
        {
          // ignore
        }
      }
    }
  }

  private boolean blueprintKeyIsRelevant(BlueprintPageCreateEvent event)
  {
    final ContentBlueprint blueprint = event.getBlueprint();
    return "version".equals(blueprint.getIndexKey());
  }
}
