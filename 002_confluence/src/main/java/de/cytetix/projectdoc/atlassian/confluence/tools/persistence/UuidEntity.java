package de.cytetix.projectdoc.atlassian.confluence.tools.persistence;

import java.util.UUID;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

/**
 * An entity persistent identified by an UUID. The UUID acts as a external key.
 *
 */
public interface UuidEntity extends RawEntity<String> {
  /**
   * The name of the column providing the link to the file.
   */
  public static final String COLUMN_ID = "UUID";

  /**
   * Returns the identifier of the file.
   *
   * @return the identifier of the file.
   */
  @NotNull
  @PrimaryKey(COLUMN_ID)
  @StringLength(36)
  String getUuid();

  /**
   * Sets the identifier of the file.
   *
   * @param uuid the identifier of the file to set.
   */
  void setUuid(String uuid);

  /**
   * Generates an UUID to be used with the entity.
   *
   * @return the UUID to be used with the entity.
   */
  public static String generateUuid() {
    // The canonical text form of a random UUID is always 36 characters, which matches the string
    // length declared for the key column.
    return UUID.randomUUID().toString();
  }

  /**
   * Creates a DB param for an UUID.
   *
   * @return the DB param for the UUID.
   */
  public static DBParam createDbParam() {
    // Pass this to entity creation so the mandatory primary key column is filled; each call yields
    // a new random key.
    return new DBParam(UuidEntity.COLUMN_ID, UuidEntity.generateUuid());
  }

}
