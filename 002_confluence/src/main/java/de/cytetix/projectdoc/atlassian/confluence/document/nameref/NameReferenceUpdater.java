/*
 * Finds the documents whose properties refer to a given document by its name, and either
 * invalidates them at once or parks their page ids in a shared cache for a later refresh.
 * refreshCache renders the document's name, builds a where string that matches this name in every
 * property the doctype declares, turns it into a Query through the QueryBuilder and runs it with
 * the DocumentFetcher. The public waitUntil is the later step after indexing. It reruns a page-id
 * query, and for UPDATE a page-id-and-name query, until the search returns a hit or the retries
 * run out.
 */
package de.cytetix.projectdoc.atlassian.confluence.document.nameref;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.DoctypeProperty;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentManagementService;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nUserBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Constraints;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query.Translations;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Select;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUserService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameReferenceUpdater
{
    // ********************************* Fields *********************************

    // --- constants ------------------------------------------------

    private static final Logger LOG = LoggerFactory.getLogger(NameReferenceUpdater.class);

    /**
     * Caps the extra query runs in waitUntil. With a 100 ms pause between runs, the wait lasts
     * about 25 × 100 ms = 2.5 s plus query time, and then the method returns without any signal.
     */
    private static final int MAX_TRIES = 25;

    private final SpaceAdminCenter spaceAdminCenter;
    private final ProjectdocDocumentService documentService;

    private final ProjectdocDoctypeService doctypeService;
    private final DocumentFetcher fetcher;
    private final ProjectdocUserService projectdocUser;

    private final QueryBuilder queryBuilder;
    /**
     * Shared with ProjectdocNameReferenceService, which removes the entries put here once the
     * page's indexing has finished.
     */
    private final ProjectdocNameReferencesUpdateCache cache;
    private final ProjectdocDocumentManagementService documentManagementService;

    public NameReferenceUpdater(final SpaceAdminCenter spaceAdminCenter,
            final ProjectdocDocumentService documentService,
            final ProjectdocDoctypeService doctypeService,
            final DocumentFetcher fetcher,
            final ProjectdocUserService projectdocUser,
            final QueryBuilder queryBuilder,
            final ProjectdocNameReferencesUpdateCache cache,
            final ProjectdocDocumentManagementService documentManagementService)
    {
        this.spaceAdminCenter = spaceAdminCenter;
        this.documentService = documentService;
        this.doctypeService = doctypeService;
        this.fetcher = fetcher;
        this.projectdocUser = projectdocUser;
        this.queryBuilder = queryBuilder;
        this.cache = cache;
        this.documentManagementService = documentManagementService;
    }

    /**
     * Does nothing if the document has no property under the localized name label, or if its
     * doctype declares no properties. Query failures are logged and swallowed, so the caller never
     * sees them.
     */
    public void refreshCache(final PropertiesDocument propertiesDocument,
            final ConversionContext conversionContext, NameReferenceUpdateMode mode)
    {
        final I18NBean i18n = new I18nUserBean(projectdocUser);
        final String nameName = i18n.getText("projectdoc.doctype.common.name");
        final DocumentProperty nameProperty = propertiesDocument.getProperty(nameName);

        if (nameProperty != null)
        {
            final String idName = i18n.getText("projectdoc.doctype.common.pageId");

            // The name is rendered before it is read, so the search compares the rendered value
            // and not the raw markup.
            nameProperty.renderAndSet(conversionContext, fetcher);
            final String name = nameProperty.getRenderedValue();
            final String doctype = propertiesDocument.getDoctype();
            List<DoctypeProperty> properties = doctypeService
                    .getDoctypeProperties(doctype);
            // This guard is needed because createWhereForSpot calls substring(4) on its buffer,
            // and that would throw on an empty buffer.
            if (properties.isEmpty())
            {
                return;
            }

            final SpaceKeysSpecification spaceKeysSpecification = //
            SpaceKeysSpecification.fromValidatedSpaceKey(null);
            final Translations translations = new Translations(
                    i18n.getText("projectdoc.doctype.common.doctype"),
                    nameName);
            final String userWhereString = createWhereForSpot(name, properties);
            final Query spotQuery = createQuery(conversionContext, idName,
                    spaceKeysSpecification, translations, userWhereString);

            try
            {
                final List<Long> pageIds = fetcher.runToReferences(
                        conversionContext, spotQuery);
                // An empty result means no document refers to this name, so nothing is invalidated
                // or cached.
                if (!pageIds.isEmpty())
                {
                    if (mode == NameReferenceUpdateMode.DELETE)
                    {
                        documentManagementService.invalidateDocuments(spaceAdminCenter, documentService, pageIds);
                    }
                    else
                    {
                        // onIndexFinished looks the entry up again with createKey on the indexed
                        // Page, so both keys must agree for the bundle to be found.
                        final String key = ProjectdocNameReferencesUpdateCache
                                .createKey(propertiesDocument);
                        if (key != null)
                        {
                            LOG.debug("Registering for key {}: {}", key, pageIds);
                            ConfluenceUser user = projectdocUser.getUser();
                            // The user name is stored so the index-finished handler can run as
                            // this user. A null name leaves that handler on the thread's current
                            // user.
                            if (user != null)
                            {
                                cache.put(key, user.getName(), mode, name,
                                    pageIds);
                            }
                            else
                            {
                                cache.put(key, null, mode, name, pageIds);
                            }
                        }
                        else
                        {
                            LOG.debug("Cannot create key for document {}: {}",
                                    propertiesDocument.getDocumentId(), pageIds);
                        }
                    }
                }
            }
            catch (MacroExecutionException e)
            {
                if (LOG.isWarnEnabled())
                {
                    LOG.warn("Failed to update cache.", e);
                }
            }
        }
    }

    /**
     * Used by refreshCache and by both wait variants. The Select names only the page-id property,
     * which is what runToReferences returns as the list of ids.
     */
    private Query createQuery(final ConversionContext conversionContext,
            final String idName,
            final SpaceKeysSpecification spaceKeysSpecification,
            final Translations translations, final String userWhereString)
    {
        final WhereConstraint where = queryBuilder.expandWhereString(
                conversionContext, new String[0], userWhereString,
                translations, spaceKeysSpecification);
        final Query spotQuery = new Query(projectdocUser, translations,
                new Select(idName, Collections.emptyList(),
                        translations.getPropertyName()), where, null,
                new Constraints(spaceKeysSpecification, (String) null,
                        Integer.MAX_VALUE, Integer.MAX_VALUE));
        return spotQuery;
    }

    /**
     * Joins one equality clause per distinct property name with OR. For example, properties
     * Parent, Owner, Parent and the name Foo give "$<Parent>=[Foo] OR $<Owner>=[Foo]", because the
     * set drops the second Parent. The name is inserted as it is, and the list must not be empty.
     */
    private String createWhereForSpot(final String name,
            final List<DoctypeProperty> properties)
    {
        final Set<String> names = new HashSet<String>();

        final StringBuilder buffer = new StringBuilder(properties.size() * 32);
        for (final DoctypeProperty property : properties)
        {
            final String propertyName = property.getName();
            if (names.add(propertyName))
            {
                buffer.append(" OR $<").append(propertyName).append(">=[")
                        .append(name).append(']');
            }
        }
        // Every clause starts with " OR ", so this cuts the four characters that lead the first
        // clause.
        final String whereString = buffer.substring(4);
        return whereString;
    }

    /**
     * Only CREATE and UPDATE wait; any other mode, DELETE included, returns at once. The calling
     * thread blocks for the whole polling time.
     */
    public void waitUntil(final ConversionContext conversionContext,
            NameReferenceUpdateMode mode, long documentId, String documentName)
    {
        switch (mode)
        {
            case CREATE:
                waitUntilForCreate(conversionContext, documentId);
                break;
            case UPDATE:
                waitUntilForUpdate(conversionContext, documentId, documentName);
                break;
            default:
                break;
        }
    }

    private void waitUntilForCreate(final ConversionContext conversionContext,
            long documentId)
    {
        final SpaceKeysSpecification spaceKeysSpecification = //
        SpaceKeysSpecification.fromValidatedSpaceKey(null);
        final I18NBean i18n = new I18nUserBean(projectdocUser);
        final Translations translations = new Translations(
                i18n.getText("projectdoc.doctype.common.doctype"),
                i18n.getText("projectdoc.doctype.common.name"));
        final String idName = i18n.getText("projectdoc.doctype.common.pageId");
        final String userWhereString = createWhereForCreate(idName, documentId);
        final Query query = createQuery(conversionContext, idName,
                spaceKeysSpecification, translations, userWhereString);
        waitUntil(conversionContext, query);
    }

    private String createWhereForCreate(final String idName,
            final long documentId)
    {
        // For an id label "ID" and the document id 42, this gives "$<ID>=[42]". It matches as soon
        // as the new page is searchable at all.
        return "$<" + idName + ">=[" + documentId + ']';
    }

    private void waitUntilForUpdate(final ConversionContext conversionContext,
            long documentId, String documentName)
    {
        final SpaceKeysSpecification spaceKeysSpecification = //
        SpaceKeysSpecification.fromValidatedSpaceKey(null);
        final I18NBean i18n = new I18nUserBean(projectdocUser);
        final Translations translations = new Translations(
                i18n.getText("projectdoc.doctype.common.doctype"),
                i18n.getText("projectdoc.doctype.common.name"));
        final String idName = i18n.getText("projectdoc.doctype.common.pageId");
        final String userWhereString = createWhereForUpdate(idName, documentId,
            translations.getPropertyName(), documentName);
        final Query query = createQuery(conversionContext, idName,
                spaceKeysSpecification, translations, userWhereString);
        waitUntil(conversionContext, query);
    }

    private String createWhereForUpdate(final String idName,
            final long documentId, String nameName, String newDocumentName)
    {
        // Matches only when the page with this id is already found under its new name. The wait
        // therefore lasts until the index shows the rename, not the old state.
        return "$<" + idName + ">=[" + documentId + "] AND $<" + nameName
                + ">=[" + newDocumentName + ']';
    }

    /**
     * Runs the query once, then up to MAX_TRIES more times with a pause between runs, and stops at
     * the first non-empty result. A query failure is logged and ends the wait, so callers can't
     * tell success, timeout and failure apart.
     */
    private void waitUntil(final ConversionContext conversionContext, Query query)
    {
        int counter = MAX_TRIES;
        try
        {
            List<Long> pageIds = fetcher
                    .runToReferences(conversionContext, query);
            while (pageIds.isEmpty() && counter > 0)
            {
                sleep();
                pageIds = fetcher.runToReferences(conversionContext, query);
                counter--;
            }
        }
        catch (final MacroExecutionException e)
        {
            LOG.warn("Cannot wait for update: {}", e.getMessage());
        }
    }

    private void sleep()
    {
        try
        {
            // An interrupt ends only the current pause; it is swallowed and the retry loop goes
            // on.
            Thread.sleep(100L);
        }
        catch (final InterruptedException e)
        {
            // ignore
        }
    }

}
