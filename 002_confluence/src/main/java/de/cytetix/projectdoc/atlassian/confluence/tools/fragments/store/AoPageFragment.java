package de.cytetix.projectdoc.atlassian.confluence.tools.fragments.store;

import de.cytetix.projectdoc.atlassian.confluence.tools.persistence.UuidEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Caching entity that stores calculated page fragments.
 * <p>
 * The entities are identified by the id of the referenced page and a
 * fragment id.
 * </p>
 */
@Preload
@Table("PD5_PG_FRGMNT")
public interface AoPageFragment extends UuidEntity
{
  /**
   * The id of the referenced page.
   *
   * @return the id of the referenced page.
   */
  @NotNull
  @Indexed
  long getPageId();

  /**
   * The fragment id of the page in combination with a page id.
   *
   * @return the fragment id of the page.
   */
  @StringLength(450)
  @Indexed
  String getFragmentId();

  /**
   * The timestamp when the cache item has been created.
   *
   * @return the timestamp when the cache item has been created.
   */
  @NotNull
  long getCreationTimestamp();

  /**
   * The heading level inserted into the fragment.
   *
   * @return the heading level inserted.
   */
  @Indexed
  Integer getHeadingLevel();

  /**
   * {@code true} if the fragment has a heading inserted.
   *
   * @return {@code true} if the fragment has a heading inserted; {@code false}
   *         otherwise.
   */
  @Indexed
  boolean isAddHeading();

  /**
   * Indicates if inserted headings are numbered.
   *
   * @return {@code true} if inserted headings will be numbered;
   *         {@code false} otherwise.
   */
  @Indexed
  boolean isNumbered();

  /**
   * The role the fragment has been marked with.
   *
   * @return the role the fragment has been marked with. It is {@code null} if
   *         no role has been set.
   */
  @StringLength(32)
  @Indexed
  String getProjectdocRole();

  /**
   * The cached rendered fragment.
   *
   * @return the cached rendered fragment.
   */
  @StringLength(StringLength.UNLIMITED)
  String getContent();
}
