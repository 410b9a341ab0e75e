package de.cytetix.projectdoc.atlassian.confluence.tools.projects;

import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.atlassian.confluence.pages.Page;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;

import javax.annotation.Nullable;

public interface ProjectBuilderPages
{
  /**
   * Key under which the project homepage is referenced; the other two keys name the templates used
   * for the metadata and version documents.
   */
  String HOMEPAGE_KEY = "de.cytetix.projectdoc.homepage";

  String METADATA_TEMPLATE_KEY = "metadata-template";

  String VERSION_TEMPLATE_KEY = "version-template";

  /**
   * Creates the pages based on the information in {@code context}.
   * 
   * @param context the context with adjustments from the user via the GUI.
   * 
   * @return the created page or {@code null}.
   * @throws ReadOnlyException if the page cannot be created.
   */
  @Nullable
  Page createPages(ProjectDocContext context) throws ReadOnlyException;
}
