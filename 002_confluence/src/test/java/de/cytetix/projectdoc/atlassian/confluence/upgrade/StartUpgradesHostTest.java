/*
 * Starts a host with the space UPG and checks two upgrade paths. The first test finds the long
 * running task that the start-up launched, polls its progress through REST until it finishes, and
 * expects it to report success. The second writes a property row in the older table layout, runs
 * the two AO upgrade tasks by hand, and checks the uniqueness key each property gets.
 */
package de.cytetix.projectdoc.atlassian.confluence.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import confluence.host.Host;

import de.cytetix.projectdoc.atlassian.confluence.persistence.AoProjectdocDocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.upgrade.ao.v1.AoMigratePropertyTo5UpgradeTask0001;
import de.cytetix.projectdoc.atlassian.confluence.upgrade.ao.v1.AoMigrationProjectdocDocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.upgrade.ao.v2.AoMigratePropertyTo5UpgradeTask0002;

import java.io.File;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.ao.DBParam;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The data model 5 upgrade runs at start as a long running task; the AO
 * upgrade tasks give each property its uniqueness key.
 */
class StartUpgradesHostTest
{
  private static Host host;

  @BeforeAll
  static void start() throws Exception
  {
    host = Host.start(0);
    host.service(PluginLicenseManager.class)
        .setLicense(new PluginLicense("name", "edition", "1", null));
    host.loadSpace(new File("src/test/resources/StartUpgradesHostTest/UPG"));
  }

  @AfterAll
  static void stop() throws Exception
  {
    host.stop();
  }

  @Test
  void dataModel5UpgradeRanAtStart() throws Exception
  {
    // The answer holds a long task path somewhere in its text; the pattern picks it out.
    final String location = host.send("GET",
        "/rest/projectdoc-internal/1/rebuilder/taskId?name=projectdoc-refresh", null).body();
    final Matcher task = Pattern.compile("/rest/api/longtask/[0-9a-f-]+").matcher(location);
    assertTrue(task.find(), location);
    String progress = "";
    // Polls at most 100 times with 100 ms sleeps, about ten seconds, and stops as soon as the
    // progress reports finished. If it never does, the assertions below fail and show the last
    // progress body.
    for (int i = 0; i < 100 && !progress.contains("\"finished\":true"); i++)
    {
      Thread.sleep(100);
      progress = host.send("GET", task.group(), null).body();
    }
    assertTrue(progress.contains("UPGRADE projectdoc documents on all spaces"), progress);
    assertTrue(progress.contains("\"successful\":true"), progress);
  }

  @Test
  void aoUpgradeTasksKeyEachPropertyByDocumentAndName()
  {
    final ActiveObjects ao = host.service(ActiveObjects.class);
    final Page home = host.service(PageManager.class).getPage("UPG", "Home");
    // Creates the older table so that a row without a uniqueness key can be written. The row uses
    // the page Home and a position of 99.
    ao.migrate(AoMigrationProjectdocDocumentProperty.class);
    ao.create(AoMigrationProjectdocDocumentProperty.class,
        new DBParam("UUID", UUID.randomUUID().toString()),
        new DBParam("DOCUMENT_ID", home.getId()), new DBParam("NAME", "Old Property"),
        new DBParam("POSITION", 99));

    // The tasks run in sequence, 0001 from model version 0 and then 0002 from version 1.
    new AoMigratePropertyTo5UpgradeTask0001().upgrade(ModelVersion.valueOf("0"), ao);
    new AoMigratePropertyTo5UpgradeTask0002().upgrade(ModelVersion.valueOf("1"), ao);

    ao.flushAll();
    // The key is the document id and the property name joined by a colon; for a document id of 42
    // this gives "42:Old Property". The Name property that Home already had gets a key in the same
    // form.
    assertEquals(home.getId() + ":Old Property", ao.find(AoProjectdocDocumentProperty.class,
        "NAME = ?", "Old Property")[0].getUk());
    assertEquals(home.getId() + ":Name", ao.find(AoProjectdocDocumentProperty.class,
        "DOCUMENT_ID = ? AND NAME = ?", home.getId(), "Name")[0].getUk());
  }
}
