/*
 * Active Objects upgrade task for model version 2 that only brings the schema in line with the
 * current property entity. It logs its start at info level when that level is enabled and then
 * migrates the table definition of AoProjectdocDocumentProperty. Unlike the version 1 task, it
 * reads and writes no rows.
 */
package de.cytetix.projectdoc.atlassian.confluence.upgrade.ao.v2;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import de.cytetix.projectdoc.atlassian.confluence.persistence.AoProjectdocDocumentProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changes the way the unique index is calculated.
 */
@SuppressWarnings("PMD.CommentRequired")
public class AoMigratePropertyTo5UpgradeTask0002 implements ActiveObjectsUpgradeTask
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  private static final Logger LOG = LoggerFactory
      .getLogger(AoMigratePropertyTo5UpgradeTask0002.class);

  // ****************************** Initialization ****************************

  @Override
  public ModelVersion getModelVersion()
  {
    // Version 2 orders this task after the version 1 task that fills in the keys.
    return ModelVersion.valueOf("2");
  }

  // ********************************* Methods ********************************

  @Override
  public void upgrade(final ModelVersion modelVersion,
      final ActiveObjects activeObjects)
  {
    if (LOG.isInfoEnabled())
    {
      LOG.info(
          "Starting to upgrade unique key for properties to upgrade from '{}' ...",
          modelVersion);
    }

    // Only the schema is migrated to the current entity definition; this task loads and saves no
    // rows itself.
    activeObjects.migrate(AoProjectdocDocumentProperty.class);
  }
}
