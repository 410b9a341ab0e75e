/*
 * Widens a search value for a document-linking property into an OR expression that also matches
 * the ancestor type names of the documents the value names. expand starts the expression with the
 * quoted value and asks calcDoctypeName for the doctype the property refers to. It then builds a
 * Query for documents of that doctype whose name exactly equals the value and runs it through the
 * DocumentFetcher with a bare conversion context. Each hit's AncestorTypeNames adds one more
 * clause. The fields are set once in the constructor, and no call order between methods is
 * required.
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.RenderContext;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.DoctypeProperty;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctype;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts all parent type names from the Confluence pages.
 * 
 * 
 */
public class ParentExpander
{
  // ********************************* Fields *********************************
  private final static Logger LOG = LoggerFactory
      .getLogger(ParentExpander.class);
  // --- members --------------------------------------------------------------

  private final ProjectdocUser user;
  private final DocumentFetcher documentFetcher;

  private final ProjectdocDoctypeService doctypeService;

  /**
   * Supplies the name of the name property used in the query's where clause and is also handed to
   * the Query itself.
   */
  private final Query.Translations translations;

  private final SpaceKeysSpecification spaceKeySpec;

  // ****************************** Constructors ******************************

  public ParentExpander(final ProjectdocUser user,
      final DocumentFetcher documentFetcher,
      final ProjectdocDoctypeService doctypeService,
      final Query.Translations translations,
      final SpaceKeysSpecification spaceKeySpec)
  {
    this.user = user;
    this.documentFetcher = documentFetcher;
    this.doctypeService = doctypeService;
    this.translations = translations;
    this.spaceKeySpec = spaceKeySpec;
  }

  // ******************************* Methods **********************************

  // --- get&set --------------------------------------------------------------

  public Query.Translations getTranslations()
  {
    return translations;
  }

  // --- business -------------------------------------------------------------

  public String expand(final String[] doctypeNames,
      final String propertyName, final String antiTokenizedValue)
  {
    final StringBuilder buffer = new StringBuilder(128);
    // The quoted value is always the first term, so with no hits or a failed query the result is
    // just that value in quotes.
    buffer.append("\"").append(antiTokenizedValue).append('"');

    // When no listed doctype declares the property, this returns the buffer's current text (the
    // quoted value), which is then used as the doctype of the query.
    final String propertyDoctypeName =
        calcDoctypeName(doctypeNames, propertyName, buffer);

    final String nameName = translations.getPropertyName();
    // The where clause compares against the raw value without quotes, unlike the clauses appended
    // to the buffer.
    final Query query =
        new Query(user, translations, spaceKeySpec, propertyDoctypeName, nameName, WhereConstraint.createForQuery(nameName
                                                                    + "Exact = "
                                                                    + antiTokenizedValue), (String) null);

    final ConversionContext context = createConversionContext();
    final List<PropertiesDocument> documents =
        fetchResults(context, query);
    if (documents.isEmpty())
    {
      return buffer.toString();
    }

    for (final PropertiesDocument document : documents)
    {
      final DocumentProperty ancestorsProperty =
          document.getProperty("AncestorTypeNames");

      // Documents without an AncestorTypeNames value add nothing and do not stop the remaining
      // hits from being processed.
      if (DocumentProperty.isBlankOriginal(ancestorsProperty))
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("{} is not set for document {}. Skipping ...",
              "AncestorTypeNames",
              document.getDocumentId());
        }
        continue;
      }

      final String ancestorsString =
          ancestorsProperty.getNormalizedOriginalValue();
      if (LOG.isDebugEnabled())
      {
        LOG.debug("{} for document {} has value '{}'.",
            "AncestorTypeNames",
            document.getDocumentId(), ancestorsString);
      }

      // Example: propertyName "Parent", value Foo, and one hit whose ancestors split into A and B
      // give "Foo" OR ParentExact = "A" OR ParentExact = "B", with each element anti-tokenized
      // first. Ancestors shared by several hits are appended once per hit, with no deduplication.
      for (final String ancestor : ancestorsProperty
          .splitToElements(ancestorsString))
      {
        final String antiTokenized = MacroUtils.antiTokenize(ancestor);
        buffer.append(" OR ").append(propertyName)
            .append("Exact = \"").append(antiTokenized).append("\"");
      }
    }

    final String expanded = buffer.toString();
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Calculated expanded parents: {}", expanded);
    }

    return expanded;
  }

  private String calcDoctypeName(final String[] doctypeNames,
      final String propertyName, final StringBuilder buffer)
  {
    final StringBuilder logBuffer = new StringBuilder(64);
    // Doctypes are tried in array order, and the first registered doctype that declares the
    // property decides the result. An empty array goes straight to the fallback below.
    for (final String doctypeName : doctypeNames)
    {
      final ProjectdocDoctype doctype =
          doctypeService.getDoctype(doctypeName);
      if (doctype == null)
      {
        // Each failure reason gets its own line, so the single debug message can list every
        // doctype that was tried.
        if (logBuffer.length() > 0)
        {
          logBuffer.append('\n');
        }
        logBuffer.append("Doctype '").append(doctypeName)
            .append("' is not registered with the projectdoc Doctype Cache.");
        continue;
      }

      final DoctypeProperty property = doctype.get(propertyName);
      if (property != null)
      {
        final String propertyDoctypeName = property.getDoctype();
        return propertyDoctypeName;
      }
      else
      {
        if (logBuffer.length() > 0)
        {
          logBuffer.append('\n');
        }
        logBuffer.append("Property '").append(propertyName)
            .append("' unknown to doctype '").append(doctypeName)
            .append("'. Know properties are: ").append(doctype);
      }
    }

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Unknown doctypes '{}'. Cannot create ancestor search."
          + " Try to recreate the 'projectdoc Doctype Cache'"
          + " if you consider the doctype to be known."
          + " Details: {}", Arrays.toString(doctypeNames),
          logBuffer.toString());
    }
    return buffer.toString();
  }

  private List<PropertiesDocument> fetchResults(
      final ConversionContext context, final Query query)
  {
    List<PropertiesDocument> result;
    try
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug(
            "Running query for parent expander (projectdoc ancestor search): {}",
            query);
      }
      // Any MacroExecutionException is logged at debug level only and turned into an empty list,
      // so expand falls back to the quoted value alone.
      result = documentFetcher.run(context, query);
      LOG.debug("Running query for parent expander (projectdoc ancestor search: {}"
          + "): Returning {} hits.", query, result.size());
    }
    catch (final MacroExecutionException e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Problem encountered running query for parent expander (projectdoc ancestor search: {}"
            + ") - continue with returning no hits: {}", query,
            e.getMessage());
      }

      result = new ArrayList<PropertiesDocument>(0);
    }
    return result;
  }

  private static ConversionContext createConversionContext()
  {
    // The context wraps a new, empty RenderContext and is not bound to any page or space, so the
    // query does not depend on the caller's rendering state.
    final RenderContext renderContext = new RenderContext();
    final ConversionContext context =
        new DefaultConversionContext(renderContext);
    return context;
  }
}
