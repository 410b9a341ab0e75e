/*
 * Renders a bodiless block macro that lists the creation tasks of the space containing the current
 * page. It asks the tracker service for the space's task references and resolves them to tasks. It
 * then appends one HTML section per task through CreationTracker.toHtml, with labels taken from an
 * I18NBean created for the current user.
 */
package de.cytetix.projectdoc.atlassian.confluence.service.tasktracker;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.core.task.longrunning.LongRunningTask;

import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.List;
import java.util.Map;

public class CreationTrackerMacro extends LicenseMacro// NO_UCD (use private)
{
  // ****************************** Initializer *******************************

  public CreationTrackerMacro(final CoreMacroServices core,
      final ProjectdocUser user,
      final CreationTrackerService creationTrackerService)
  {
    super(core);
    this.user = user;
    this.creationTrackerService = creationTrackerService;
  }

  // ********************************* Methods ********************************

  // --- interface ------------------------------------------------------------

  @Override
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.NONE;
  }

  @Override
  public Macro.OutputType getOutputType()
  {
    return Macro.OutputType.BLOCK;
  }

  /**
   * Source of the I18NBean that supplies the row labels of each task section.
   */
  private final ProjectdocUser user;
  private final CreationTrackerService creationTrackerService;

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
          throws MacroExecutionException
  {
    final ContentEntityObject entity = conversionContext.getEntity();
    // Only page content is handled; any other entity, or a page without a space, renders an empty
    // string.
    if (entity instanceof Page)
    {
      final Page page = (Page) entity;
      final Space space = page.getSpace();
      if (space != null)
      {
        final List<TaskReference> references =
            creationTrackerService.fetchTaskReferences(space);
        final List<LongRunningTask> tasks =
            creationTrackerService.getTaskInformation(references);

        // Capacity is estimated at 256 characters per reference, even though fewer tasks may be
        // resolved.
        final StringBuilder buffer = new StringBuilder(references.size() * 256);

        // Created once per rendering and shared by all task sections.
        final I18NBean i18n = user.createI18n();
        for (final LongRunningTask task : tasks)
        {
          CreationTracker.toHtml(i18n, buffer, task);
        }
        
        return buffer.toString();
      }
    }

    return "";
  }
}
