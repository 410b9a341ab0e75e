/*
 * Active Objects upgrade task for model version 1 that fills in the uniqueness key of stored
 * property rows. It first migrates the schema to the migration entity's table layout. It then
 * loads every row of that entity and, for each row whose key is still null, builds the key from
 * the owning document's id and the property name and saves it. Rows that already have a key are
 * left untouched, so a second run changes nothing.
 */
package de.cytetix.projectdoc.atlassian.confluence.upgrade.ao.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the {@code uk} column to a default value.
 */
@SuppressWarnings("PMD.CommentRequired")
public class AoMigratePropertyTo5UpgradeTask0001 implements ActiveObjectsUpgradeTask
{
    // ********************************* Fields *********************************

    // --- members --------------------------------------------------------------

    private static final Logger LOG = LoggerFactory
            .getLogger(AoMigratePropertyTo5UpgradeTask0001.class);

    // ****************************** Initialization ****************************

    @Override
    public ModelVersion getModelVersion()
    {
        return ModelVersion.valueOf("1");
    }

    // ********************************* Methods ********************************

    @Override
    public void upgrade(final ModelVersion modelVersion,
            final ActiveObjects activeObjects)
    {
        if (LOG.isInfoEnabled())
        {
            LOG.info("Starting to upgrade unique key for properties to upgrade from '{}' ...",
                    modelVersion);
        }

        // The migration has to run before find, so that the table being queried has the UK column
        // declared by the entity.
        activeObjects.migrate(AoMigrationProjectdocDocumentProperty.class);

        for (final AoMigrationProjectdocDocumentProperty property : activeObjects
                .find(AoMigrationProjectdocDocumentProperty.class))
        {
            if (property.getUk() == null)
            {
                // For example, document id 42 and name Owner give the key "42:Owner".
                final String uniquenessKey = AoMigrationProjectdocDocumentProperty
                        .createUniquenessKey(property);
                property.setUk(uniquenessKey);
                // Each row is saved on its own, right after its key is set.
                property.save();
            }
        }
    }
}
