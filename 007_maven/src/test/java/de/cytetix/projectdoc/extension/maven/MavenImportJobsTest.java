package de.cytetix.projectdoc.extension.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import confluence.host.Host;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the Maven extension, run through the host on the test's file repository (the Maven
 * settings and repository in the home folder Surefire names as the JVM's user home).
 */
class MavenImportJobsTest
{
  // ***** Constants *****

  private static final String PLUGIN_KEY =
      "de.cytetix.atlassian.cytetix-projectdoc-maven-extension:";

  private static final String CORE_KEY =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence-space-core:";

  private static final String TEMPLATES = "&metadata-template=" + CORE_KEY
      + "projectdoc-blueprint-doctype-metadata";

  // ***** Fields *****

  private static Host host;

  private static PageManager pageManager;

  // ***** Set up *****

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0);
    host.service(PluginLicenseManager.class)
        .setLicense(new PluginLicense("test", "edition", "1", null));
    host.loadSpace(new File("src/test/resources/MavenImportJobsTest/MVN"));
    host.loadSpace(new File("src/test/resources/MavenImportJobsTest/PLG"));
    pageManager = host.service(PageManager.class);
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  // ***** Tests *****

  @Test
  void restImportCreatesVersionAndMetadataPagesFromThePom() throws Exception
  {
    final HttpResponse<String> response = host.send("POST",
        "/rest/projectdoc-maven/1/import/MVN/version/org.example:alpha:1.0", null,
        "Accept", "application/xml");

    assertEquals(200, response.statusCode(), response.body());
    assertTrue(response.headers().firstValue("Link").get().endsWith(";rel=task"));
    waitForTask(response.body().replaceAll(".*<task-id>([^<]+)</task-id>.*", "$1"));
    final Page pom = pageManager.getPage("MVN", "POM (Current Version)");
    assertEquals("Current Version", pom.getParent().getTitle());
    assertTrue(pom.getBodyAsString().contains(
        "<th class=\"confluenceTh\">url-site</th><td class=\"confluenceTd\">http://127.0.0.1/alpha</td>"));
    assertTrue(pom.getBodyAsString().contains(
        "<th class=\"confluenceTh\">team</th><td class=\"confluenceTd\">Blue</td>"));
    assertTrue(pom.getBodyAsString().contains("<th class=\"confluenceTh\">"
        + "project.contributors.contributor.1.name</th><td class=\"confluenceTd\">Carol</td>"));
    assertTrue(pom.getBodyAsString().contains("<th class=\"confluenceTh\">"
        + "project.developers.developer.1.name</th><td class=\"confluenceTd\">Dave</td>"));
    final AttachmentManager attachments = host.service(AttachmentManager.class);
    final Attachment json = attachments.getAttachment(pom, "pom.json");
    assertTrue(IOUtils.toString(attachments.getAttachmentData(json), StandardCharsets.UTF_8)
        .contains("\"artifactId\" : \"alpha\""));
  }

  @Test
  void restImportRejectsReferenceThatIsNotGroupArtifactVersion() throws Exception
  {
    final HttpResponse<String> response = host.send("POST",
        "/rest/projectdoc-maven/1/import/MVN/version/org.example:alpha", null,
        "Accept", "application/json");

    assertEquals(400, response.statusCode());
    assertTrue(response.body().contains("Please specify groupId:artifactId:version!"));
  }

  @Test
  void spaceBlueprintWithPomReferenceImportsTheProject() throws Exception
  {
    create(PLUGIN_KEY + "projectdoc-space-blueprint-maven", "ALPHA", "Alpha",
        TEMPLATES + "&version-template=" + CORE_KEY + "projectdoc-blueprint-doctype-version");

    waitForPage("ALPHA", "Build Metadata (V1.0)");
    assertEquals("V1.0", pageManager.getPage("ALPHA", "POM (V1.0)").getParent().getTitle());
    assertTrue(pageManager.getPage("ALPHA", "V1.0").getBodyAsString().contains(
        "<th class=\"confluenceTh\">project-artifact-id</th><td class=\"confluenceTd\">alpha</td>"));
  }

  @Test
  void versionBlueprintWithPomReferenceImportsItsPages() throws Exception
  {
    create(PLUGIN_KEY + "projectdoc-blueprint-doctype-maven-version", "MVN", "Alpha 1.0",
        "&parentTitle=Home" + TEMPLATES);

    waitForPage("MVN", "Build Metadata (Alpha 1.0)");
    final Page pom = pageManager.getPage("MVN", "POM (Alpha 1.0)");
    assertEquals("Alpha 1.0", pom.getParent().getTitle());
    assertTrue(pom.getBodyAsString().contains(
        "<th class=\"confluenceTh\">url-git</th><td class=\"confluenceTd\">http://127.0.0.1/alpha/source</td>"));
  }

  @Test
  void pluginPomGetsPluginMojoAndParameterPages() throws Exception
  {
    final HttpResponse<String> response = host.send("POST",
        "/rest/projectdoc-maven/1/import/PLG/version/org.example:demo-maven-plugin:1.0"
            + "?versioned-title=true", null, "Accept", "application/xml");

    waitForTask(response.body().replaceAll(".*<task-id>([^<]+)</task-id>.*", "$1"));
    assertEquals("V1.0", pageManager.getPage("PLG", "Plugin Descriptor (V1.0)").getParent()
        .getTitle());
    assertNotNull(pageManager.getPage("PLG", "demo:greet (Plugin Descriptor (V1.0))"));
    assertTrue(pageManager.getPage("PLG", "greeting (demo:greet (Plugin Descriptor (V1.0)))")
        .getBodyAsString().contains(
            "<th class=\"confluenceTh\">Default Value</th><td class=\"confluenceTd\">Hello</td>"));
  }

  // ***** Helpers *****

  private static void create(final String blueprint, final String spaceKey, final String title,
      final String fields) throws Exception
  {
    final HttpResponse<String> response = host.send("POST", "/create-from-blueprint?blueprint="
        + blueprint + "&spaceKey=" + spaceKey + "&title=" + title.replace(' ', '+')
        + "&projectdoc.doctype.pom.reference=org.example:alpha:1.0" + fields, null);
    assertEquals(200, response.statusCode(), response.body());
  }

  private static void waitForTask(final String taskId) throws InterruptedException
  {
    final LongRunningTaskManager tasks = host.service(LongRunningTaskManager.class);
    for (int i = 0; i < 300
        && !tasks.getLongRunningTask(null, LongRunningTaskId.valueOf(taskId)).isComplete(); i++)
    {
      Thread.sleep(100);
    }
  }

  private static void waitForPage(final String spaceKey, final String title)
      throws InterruptedException
  {
    for (int i = 0; i < 300 && pageManager.getPage(spaceKey, title) == null; i++)
    {
      Thread.sleep(100);
    }
  }
}
