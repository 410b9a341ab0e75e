package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.TxManagedService;

/**
 * Allows access to the page IDs of a Confluence instance using the AO magic
 * infrastructure.
 */
public abstract class AbstractAoConfluencePageAccessor
{
  // --- members --------------------------------------------------------------

  /**
   * The prefix of the table used to search for AO managed entities with this
   * plugin. This also includes the id of this plugin as part of the prefix to
   * reduce the number of plugins that share the same table. The id of the
   * plugin must match the prefix of the {@code ActiveObjects} annotation.
   */
  protected static final String AO_TABNAME_PREFIX = "AO_63F547_PD";

  /**
   * The statement to select the documents without ancestors and the documents
   * with ancestors, ordered by the length of their ancestor list.
   */
  protected static final String SQL_STATEMENT_4 =
        // document without ancestors stored in PROP table
        "SELECT \"CONFLUENCE_DOCUMENT_ID\", '0' AS \"AncestorLength\" "
              + "FROM \"" + AO_TABNAME_PREFIX + "_DOC\" "
              + "WHERE \"CONFLUENCE_DOCUMENT_ID\" NOT IN ("
              + "select d.\"CONFLUENCE_DOCUMENT_ID\" "
              + "FROM \"" + AO_TABNAME_PREFIX + "_DOC\" d, \"" + AO_TABNAME_PREFIX + "_PROP\" p "
              + "WHERE d.\"ID\" = p.\"DOCUMENT_ID\" AND \"NAME\" = 'AncestorIds') "
              + "UNION "
              // document with ancestors
              + "(SELECT d.\"CONFLUENCE_DOCUMENT_ID\", CHAR_LENGTH(p.\"VALUE_AS_CONFLUENCE_MARKUP\") AS \"AncestorLength\" "
              + "FROM \"" + AO_TABNAME_PREFIX + "_DOC\" d, \"" + AO_TABNAME_PREFIX + "_PROP\" p "
              + "WHERE d.\"ID\" = p.\"DOCUMENT_ID\" AND \"NAME\" = 'AncestorIds') "
              + "ORDER BY \"AncestorLength\" ASC";

  /**
   * The statement to select all pages from the new version 5 DB scheme, i.e.,
   * the table with pages that contain an 'AncestorLevel' property. Validation
   * of the pages is done by the calling code.
   */
  protected static final String SQL_STATEMENT_5 =
        "SELECT \"DOCUMENT_ID\", \"NORMALIZED_ORIGINAL_VALUE\" FROM \""
              + AO_TABNAME_PREFIX + "5_PROP\" WHERE \"NAME\" = 'AncestorLevel' ORDER BY \"NORMALIZED_ORIGINAL_VALUE\" ASC";

  /**
   * The statement to select the documents with their space keys, both those
   * without ancestors and those with ancestors. The '?' is replaced by the
   * name of the space key property.
   */
  protected static final String SQL_STATEMENT_4_SPACED =
        // NON-Personal spaces -- Part I - pages without ancestors
        "SELECT d.\"CONFLUENCE_DOCUMENT_ID\", '0' AS \"AncestorLength\", a.\"VALUE_AS_CONFLUENCE_MARKUP\" AS \"SpaceKey\" "
              + "FROM \"" + AO_TABNAME_PREFIX + "_DOC\" AS d, \"" + AO_TABNAME_PREFIX + "_PROP\" AS a "
              + "WHERE a.\"DOCUMENT_ID\" NOT IN ("
              + "SELECT c.\"DOCUMENT_ID\" "
              + "FROM \"" + AO_TABNAME_PREFIX + "_DOC\" AS d, \"" + AO_TABNAME_PREFIX + "_PROP\" c "
              + "WHERE c.\"NAME\" = 'AncestorIds' AND c.\"DOCUMENT_ID\" = d.\"ID\"" + ") "
              + "AND a.\"NAME\" = '?' AND a.\"DOCUMENT_ID\" = d.\"ID\" "
              // UNION
              + "UNION "
              // NON-Personal spaces -- Part II - pages with ancestors
              + "SELECT d.\"CONFLUENCE_DOCUMENT_ID\", CHAR_LENGTH(a.\"VALUE_AS_CONFLUENCE_MARKUP\") as \"AncestorLength\", "
              + "b.\"VALUE_AS_CONFLUENCE_MARKUP\" as \"SpaceKey\" "
              + "FROM \"" + AO_TABNAME_PREFIX + "_DOC\" AS d, \"" + AO_TABNAME_PREFIX + "_PROP\" AS a, \"" + AO_TABNAME_PREFIX + "_PROP\" AS b "
              + "WHERE d.\"ID\" = a.\"DOCUMENT_ID\" AND a.\"DOCUMENT_ID\" = b.\"DOCUMENT_ID\" AND a.\"NAME\" = 'AncestorIds' "
              + "AND b.\"NAME\" = '?' "
              // ORDER BY
              + "ORDER BY \"AncestorLength\"";

  /**
   * The statement to select all pages from the new version 5 DB scheme, i.e.,
   * the table with pages that contain an 'AncestorLevel' property. Validation
   * of the pages is done by the calling code.
   */
  protected static final String SQL_STATEMENT_5_SPACED =
        "SELECT a.\"DOCUMENT_ID\", a.\"NORMALIZED_ORIGINAL_VALUE\" AS \"AncestorLevel\", b.\"NORMALIZED_ORIGINAL_VALUE\" AS \"SpaceKey\" "
              + "FROM \"" + AO_TABNAME_PREFIX + "5_PROP\" AS a, \"" + AO_TABNAME_PREFIX + "5_PROP\" AS b "
              + "WHERE a.\"DOCUMENT_ID\" = b.\"DOCUMENT_ID\" "
              + "AND a.\"NAME\" = 'AncestorLevel' "
              + "AND b.\"NAME\" = '?' "
              // ORDER BY
              + "ORDER BY a.\"NORMALIZED_ORIGINAL_VALUE\"";

  /**
   * The statement to select all invalidated pages from the new version 5 DB
   * scheme. Validation of the pages is done by the calling code.
   */
  protected static final String SQL_STATEMENT_5_INVALIDATED_ONLY =
        "SELECT DISTINCT \"DOCUMENT_ID\" "
              + "FROM \"" + AO_TABNAME_PREFIX + "5_DOC\" "
              + "WHERE \"VALID\" = false "
              + "ORDER BY \"DOCUMENT_ID\"";

  /**
   * The statement to delete a document from the version 5 DB. Use the document
   * ID as the SQL parameter value.
   */
  protected static final String SQL_DELETE_STATEMENT_5 =
        "DELETE FROM \"" + AO_TABNAME_PREFIX + "5_DOC\" WHERE \"DOCUMENT_ID\" = ?";

  /**
   * The service to manage transactions.
   */
  protected final TxManagedService txManager;

  /**
   * Access to the transactional executor.
   */
  protected final TransactionalExecutorFactory transactionalExecutorFactory;


  // --- constructors ---------------------------------------------------------

  /**
   * Default constructor.
   *
   * @param txManager the service to manage transactions.
   * @param transactionalExecutorFactory the factory to access the database.
   */
  protected AbstractAoConfluencePageAccessor
      (final TxManagedService txManager,
       final TransactionalExecutorFactory transactionalExecutorFactory)
  {
    // Both collaborators are stored as given and shared by every subclass for page lookup and
    // database access.
    this.txManager = txManager;
    this.transactionalExecutorFactory = transactionalExecutorFactory;
  }


  // --- object ---------------------------------------------------------------

  // --- templates ------------------------------------------------------------

  // --- business -------------------------------------------------------------

  // --- get&set --------------------------------------------------------------

  // --- inner classes --------------------------------------------------------
  // --- static inner classes -------------------------------------------------

  // --- test -----------------------------------------------------------------
}
