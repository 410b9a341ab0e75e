/* Stand-in for Confluence's SearchManager (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

/**
 * Runs searches on the index of the indexer: the query string goes through Lucene's query parser
 * (a field query may also be written {@code field=value});
 * the hits the current user may view come in Lucene's order with start and limit applied.
 */
public class SearchManager
{
  private final ConfluenceIndexer indexer;

  private final PageManager pageManager;

  private final PermissionManager permissionManager;

  public SearchManager(final ConfluenceIndexer indexer, final PageManager pageManager,
      final PermissionManager permissionManager)
  {
    this.indexer = indexer;
    this.pageManager = pageManager;
    this.permissionManager = permissionManager;
  }

  /**
   * In Confluence SearchManager is an interface; this class ranks hits itself and filters them by
   * view permission afterwards.
   */
  public SearchResults search(final ISearch search) throws InvalidSearchException
  {
    final Query query = createQuery(search);
    try
    {
      final IndexSearcher searcher = indexer.getSearcherManager().acquire();
      try
      {
        final TopDocs topDocs =
            searcher.search(query, Math.max(1, searcher.getIndexReader().maxDoc()));
        final List<SearchResult> results = new ArrayList<SearchResult>();
        final ScoreDoc[] hits = topDocs.scoreDocs;
        int skip = search.getStartOffset();
        for (int i = 0; i < hits.length && results.size() < search.getLimit(); i++)
        {
          final Document document = searcher.storedFields().document(hits[i].doc);
          final long id = Long.parseLong(document.get(ConfluenceIndexer.FIELD_ID));
          if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(),
              Permission.VIEW, pageManager.getById(id)) || skip-- > 0)
          {
            continue;
          }
          final String handle = document.get(ConfluenceIndexer.FIELD_HANDLE);
          results.add(new SearchResult(handle.substring(0, handle.lastIndexOf('-')), id,
              document.get(ConfluenceIndexer.FIELD_SPACE_KEY),
              document.get(ConfluenceIndexer.FIELD_TITLE)));
        }
        return new SearchResults(results);
      }
      finally
      {
        indexer.getSearcherManager().release(searcher);
      }
    }
    catch (final IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  private Query createQuery(final ISearch search) throws InvalidSearchException
  {
    final BooleanQuery.Builder builder = new BooleanQuery.Builder();
    final String queryString = search.getQuery();
    if (queryString != null && !queryString.trim().isEmpty())
    {
      try
      {
        final StandardQueryParser parser = new StandardQueryParser(indexer.getAnalyzer());
        builder.add(parser.parse(queryString, ConfluenceIndexer.FIELD_CONTENT),
            BooleanClause.Occur.MUST);
      }
      catch (final QueryNodeException e)
      {
        throw new InvalidSearchException("Cannot parse query: " + queryString, e);
      }
    }
    else
    {
      builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
    }

    if (search.getContentType() != null)
    {
      builder.add(new TermQuery(new Term(ConfluenceIndexer.FIELD_TYPE, search.getContentType())),
          BooleanClause.Occur.FILTER);
    }
    if (search.getSpaceKeys() != null && !search.getSpaceKeys().isEmpty())
    {
      final BooleanQuery.Builder spaces = new BooleanQuery.Builder();
      for (final String spaceKey : search.getSpaceKeys())
      {
        spaces.add(new TermQuery(new Term(ConfluenceIndexer.FIELD_SPACE_KEY, spaceKey)),
            BooleanClause.Occur.SHOULD);
      }
      builder.add(spaces.build(), BooleanClause.Occur.FILTER);
    }
    return builder.build();
  }

}
