/*
 * Builds the identified context that a TermQuery later uses to look up where and sort-by values
 * when the request gives none. provideIdentifiedContext derives an identifier from the render ID
 * and the render classes. A PropertyFromContextHelper is built only when that identifier reports
 * itself as identified, from the held space admin center, document service and fetcher plus the
 * per-request console, i18n bean and starting page. The result, with or without a helper, is
 * stored on the term query. This must happen before the query's getWhere or getSortBy fall back to
 * the context.
 */
package de.cytetix.projectdoc.atlassian.confluence.webapi.rest.autocomplete;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.query.DocumentFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.IdentifiedContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.PropertyFromContextHelper;

import javax.annotation.Nullable;

/**
 * Provides an identified context to term queries.
 */
public final class IdentifiedContextProvider
{
    // ********************************* Fields *********************************

    // --- members --------------------------------------------------------------

    /**
     * The services to retrieve ProjectDoc's spaces.
     */
    private final SpaceAdminCenter spaceAdminCenter;

    /**
     * The fetcher to run document queries.
     */
    private final DocumentFetcher fetcher;

    /**
     * Document service passed to each PropertyFromContextHelper along with the space admin center
     * and the fetcher. These three are shared by all calls, while the console, i18n bean and page
     * change with each call.
     */
    private final ProjectdocDocumentService projectdocDocumentService;

    // ****************************** Initializer *******************************

    public IdentifiedContextProvider(final SpaceAdminCenter spaceAdminCenter,
                                     final DocumentFetcher fetcher,
                                     final ProjectdocDocumentService projectdocDocumentService)
    {
        this.spaceAdminCenter = spaceAdminCenter;
        this.fetcher = fetcher;
        this.projectdocDocumentService = projectdocDocumentService;
    }

    // ********************************* Methods ********************************

    public void provideIdentifiedContext(final SpaceAdminConsole console,
                                         final String renderId,
                                         final String renderClasses,
                                         final I18NBean i18n,
                                         final TermQuery termQuery,
                                         @Nullable final Page startingPage)
    {
        final IdentifiedContext identifiedContext =
                createIdentifiedContext(console, i18n, startingPage, renderId,
                        renderClasses);
        // Replaces any context set earlier on this query. TermQuery dereferences this value
        // without a null check when its where or sort-by parameter is blank.
        termQuery.setIdentifiedContext(identifiedContext);
    }

    private IdentifiedContext createIdentifiedContext(final SpaceAdminConsole console,
                                                      final I18NBean i18n,
                                                      @Nullable final Page startingPage,
                                                      final String id,
                                                      final String classesString)
    {
        final IdentifiedContext.Identifier identifier = IdentifiedContext.Identifier.create(id,
                classesString);
        final IdentifiedContext identifiedContext;
        // Without an identified render element no helper is built, so the console, i18n bean and
        // starting page are ignored and the context carries a null helper.
        if (identifier.isIdentified())
        {
            final PropertyFromContextHelper propertyFromContextHelper =
                    createPropertyFromContextHelper(console, i18n, startingPage);
            identifiedContext = IdentifiedContext.create(identifier,
                    propertyFromContextHelper);
        }
        else
        {
            identifiedContext = IdentifiedContext.create(identifier, null);
        }

        return identifiedContext;
    }

    /**
     * A new helper is created on each call. The starting page may be null and is passed on as it
     * is.
     */
    private PropertyFromContextHelper createPropertyFromContextHelper(final SpaceAdminConsole console,
                                                                      final I18NBean i18n,
                                                                      @Nullable final Page startingPage)
    {
        final PropertyFromContextHelper propertyFromContext =
                new PropertyFromContextHelper(spaceAdminCenter, console,
                        projectdocDocumentService, fetcher, i18n, startingPage);
        return propertyFromContext;
    }
}
