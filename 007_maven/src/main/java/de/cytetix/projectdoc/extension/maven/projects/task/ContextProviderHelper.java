/*
 * Reads the POM reference stored in a projectdoc context, builds a MavenProject from it through
 * the artifact repository service, and writes the results back into that same context. applyPom is
 * the entry point: it populates project properties, calls setJson to add a JSON rendering, and
 * then stores the project object itself. A RuntimeException while reading is caught and logged
 * with its chain of cause messages, and the method returns null instead of throwing.
 */
package de.cytetix.projectdoc.extension.maven.projects.task;

import de.cytetix.maven.repo.client.MavenProjectStreamer;
import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.extension.maven.projects.ArtifactRepositoryService;

import java.io.StringWriter;
import java.util.Objects;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.maven.project.MavenProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ContextProviderHelper
{
  // --- constants ------------------------------------------------------------

  // --- members --------------------------------------------------------------

  private final ArtifactRepositoryService artifactRepositoryService;

  // --- constructors ---------------------------------------------------------

  ContextProviderHelper(ArtifactRepositoryService artifactRepositoryService)
  {
    // Commons Lang throws a NullPointerException here, so a helper can never exist without a
    // repository service.
    Validate.notNull(artifactRepositoryService);

    this.artifactRepositoryService = artifactRepositoryService;
  }

  // --- get&set --------------------------------------------------------------

  // --- business -------------------------------------------------------------

  @CheckForNull
  MavenProject applyPom(final ProjectDocContext context)
  {
    // Objects.toString with a null default gives null when the key is absent and otherwise the
    // value's toString, so a reference stored as a non-String is still read.
    final String pomReference =
        Objects.toString(context.get("projectdoc.doctype.pom.reference"), null);
    // isNotBlank rejects null, empty and whitespace-only references, which skip straight to the
    // null return.
    if (StringUtils.isNotBlank(pomReference))
    {
      try
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Start reading POM for reference: " + pomReference);
        }
        // Any RuntimeException from here through setJson and the final put lands in the catch
        // below, so the project is then neither stored in the context nor returned.
        final MavenProject project =
            artifactRepositoryService.createProjectFrom(pomReference);
        final ProjectContextPopulator support =
            new ProjectContextPopulator(context);
        support.populate(project);
        // setJson catches its own exceptions, so a failed JSON rendering does not stop the project
        // from being stored and returned.
        setJson(pomReference, context, project);

        // ImportProjectTask.loadProject checks this key first and reuses the project instead of
        // reading the POM again.
        context.put("de.cytetix.projectdoc.projects.pom", project);

        return project;
      }
      catch (final RuntimeException e)
      {
        // The message is built, logged and put into the context only inside this check.
        if (LOG.isErrorEnabled())
        {
          final StringBuilder buffer = new StringBuilder(1024);
          buffer.append("Cannot read project for POM reference ")
              .append(pomReference).append(".\nReason:");
          // Walks the cause chain, one indented line per level; a wrapper "A" caused by "B"
          // appends "\n  A\n  B" after "Reason:".
          for (Throwable cause = e; cause != null; cause = cause.getCause())
          {
            buffer.append("\n  ").append(cause.getMessage());
          }
          final String errorMessage = buffer.toString();
          LOG.error(errorMessage, e);
          context.put("projectdoc.context.error.instance", e);
          context.put("projectdoc.context.error.message", errorMessage);
        }
      }
    }

    // Reached for a blank reference and after a caught failure.
    return null;
  }

  private void setJson(final String pomReference,
      final ProjectDocContext context, final MavenProject project)
  {
    final MavenProjectStreamer streamer =
        artifactRepositoryService.createStreamer();
    final StringWriter writer = new StringWriter(4096);
    try
    {
      streamer.writeAsJson(writer, project);
      // The JSON key is set only when writing succeeds; on failure it stays unset and the import
      // carries on.
      context.put("projectdoc.context.projectAsJSON", writer.toString());
    }
    catch (final Exception e)
    {
      LOG.error("Cannot create JSON for POM reference {}.", pomReference);
    }
  }

  // --- object basics --------------------------------------------------------

  /**
   * The logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(ContextProviderHelper.class);

}
