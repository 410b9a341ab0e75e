/* Stand-in for Confluence's ConfluenceIndexer (host API, not on Maven Central): only the members this project calls. */
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.util.RequestCacheThreadLocal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.ByteBuffersDirectory;

/**
 * Keeps the in-memory Lucene index of the content. A document holds the content's basic fields
 * and the fields and text of every registered extractor. The fields id, handle, type and space
 * key are indexed as one token each; all others go through Lucene's standard analyzer.
 */
public class ConfluenceIndexer
{
  // ******************************** Constants *******************************

  /** Field of the content id; a reindex replaces the document with the same id. */
  public static final String FIELD_ID = "id";

  /** Field of the handle: the content's class name and id, joined by a hyphen. */
  public static final String FIELD_HANDLE = "handle";

  public static final String FIELD_TITLE = "title";

  public static final String FIELD_SPACE_KEY = "spacekey";

  /** Field of each label name. */
  public static final String FIELD_LABEL = "labelText";

  /** Field of the content type, e.g. <code>page</code>. */
  public static final String FIELD_TYPE = "type";

  /** Field of the extractors' text; the default field of query strings. */
  public static final String FIELD_CONTENT = "contentBody";

  // ********************************* Fields *********************************

  private final List<Extractor2> extractors = new CopyOnWriteArrayList<Extractor2>();

  /** The content queued on a thread that holds the index while a save and its events run. */
  private final ThreadLocal<Map<Long, ContentEntityObject>> queue =
      new ThreadLocal<Map<Long, ContentEntityObject>>();

  private final Analyzer analyzer;

  private final IndexWriter writer;

  private final SearcherManager searcherManager;

  // ****************************** Constructors ******************************

  public ConfluenceIndexer()
  {
    final Map<String, Analyzer> keywordFields = new HashMap<String, Analyzer>();
    final KeywordAnalyzer keywordAnalyzer = new KeywordAnalyzer();
    keywordFields.put(FIELD_ID, keywordAnalyzer);
    keywordFields.put(FIELD_HANDLE, keywordAnalyzer);
    keywordFields.put(FIELD_SPACE_KEY, keywordAnalyzer);
    keywordFields.put(FIELD_TYPE, keywordAnalyzer);
    this.analyzer = new PerFieldAnalyzerWrapper(new StandardAnalyzer(), keywordFields);
    try
    {
      this.writer =
          new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig(analyzer));
      this.searcherManager = new SearcherManager(writer, null);
    }
    catch (final IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  // ********************************* Methods ********************************

  /**
   * Registers a search extractor (host-facing: the host adds each extractor module of a part).
   */
  public void addExtractor(final Extractor2 extractor)
  {
    extractors.add(extractor);
  }

  /**
   * Indexes the content; while this thread holds the index, once the hold ends.
   */
  public void reIndex(final ContentEntityObject content)
  {
    if (queue.get() != null)
    {
      queue.get().put(content.getId(), content);
    }
    else
    {
      // Outside a hold this stub indexes the content at once; the host only adds it to its index
      // queue and indexes it later.
      indexAll(Collections.singletonList(content));
    }
  }

  /**
   * Runs the work with the index held on this thread (host-facing: a save runs with its events
   * in it): the content queued meanwhile is indexed after the work, as the host's index queue
   * indexes it after the save and its event handling are done.
   */
  public void holding(final Runnable work)
  {
    final boolean outermost = queue.get() == null;
    if (outermost)
    {
      queue.set(new LinkedHashMap<Long, ContentEntityObject>());
    }
    try
    {
      work.run();
    }
    finally
    {
      if (outermost)
      {
        final Collection<ContentEntityObject> queued = queue.get().values();
        queue.remove();
        indexAll(queued);
      }
    }
  }

  /**
   * Indexes the contents outside the request, as the host's indexer does: the request cache of
   * the thread is set aside meanwhile.
   */
  private void indexAll(final Collection<ContentEntityObject> contents)
  {
    final Map<Object, Object> request = RequestCacheThreadLocal.getRequestCache();
    final Map<Object, Object> kept = new HashMap<Object, Object>(request);
    request.clear();
    try
    {
      contents.forEach(this::index);
    }
    finally
    {
      request.clear();
      request.putAll(kept);
    }
  }

  /**
   * Adds or replaces the document of the content, with its basic fields and
   * the fields and text of each extractor; content that is not indexable leaves the index.
   */
  private void index(final ContentEntityObject content)
  {
    final String id = String.valueOf(content.getId());
    if (!content.isIndexable())
    {
      try
      {
        writer.deleteDocuments(new Term(FIELD_ID, id));
        searcherManager.maybeRefreshBlocking();
        return;
      }
      catch (final IOException e)
      {
        throw new UncheckedIOException(e);
      }
    }
    final Document document = new Document();
    document.add(new TextField(FIELD_ID, id, Field.Store.YES));
    document.add(new TextField(FIELD_HANDLE, content.getClass().getName() + '-' + id,
        Field.Store.YES));
    document.add(new TextField(FIELD_TYPE, content.getType(), Field.Store.YES));
    if (content.getTitle() != null)
    {
      document.add(new TextField(FIELD_TITLE, content.getTitle(), Field.Store.YES));
    }
    if (content instanceof Page && ((Page) content).getSpaceKey() != null)
    {
      document.add(
          new TextField(FIELD_SPACE_KEY, ((Page) content).getSpaceKey(), Field.Store.YES));
    }
    for (final Label label : content.getLabels())
    {
      document.add(new TextField(FIELD_LABEL, label.getName(), Field.Store.YES));
    }

    for (final Extractor2 extractor : extractors)
    {
      final Collection<FieldDescriptor> fields = extractor.extractFields(content);
      if (fields != null)
      {
        for (final FieldDescriptor field : fields)
        {
          // This stub ignores the field's Index value and tokenizes every extractor field with the
          // analyzer of its name; the host keeps a NOT_ANALYZED field as one token.
          document.add(new TextField(field.getName(), field.getValue(),
              field.getStore() == FieldDescriptor.Store.YES ? Field.Store.YES
                  : Field.Store.NO));
        }
      }
      final StringBuilder text = extractor.extractText(content);
      if (text != null)
      {
        document.add(new TextField(FIELD_CONTENT, text.toString(), Field.Store.NO));
      }
    }

    try
    {
      writer.updateDocument(new Term(FIELD_ID, id), document);
      searcherManager.maybeRefreshBlocking();
    }
    catch (final IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * @return the analyzer of the index, for parsing query strings (used by the search manager).
   */
  public Analyzer getAnalyzer()
  {
    return analyzer;
  }

  /**
   * @return the searcher manager of the index (used by the search manager).
   */
  public SearcherManager getSearcherManager()
  {
    return searcherManager;
  }
}
