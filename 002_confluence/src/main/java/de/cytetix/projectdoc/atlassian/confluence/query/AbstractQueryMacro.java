/*
 * Base for query macros built on LicenseMacro. It wires the shared query machinery once per macro
 * instance: a PropertiesDocumentCreator, a DocumentFetcher that uses it, and a QueryBuilder over
 * both plus a property path context. Most of the services passed in are fields set by the
 * LicenseMacro constructor from CoreMacroServices, so everything here is built after super(core).
 */
package de.cytetix.projectdoc.atlassian.confluence.query;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.tools.i18n.I18nUserBean;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.util.LicenseMacro;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

public abstract class AbstractQueryMacro extends LicenseMacro
{
  // ********************************* Fields *********************************

  // --- construction --------------------------------------------------------

  protected final ProjectdocUser user;
  protected final BootstrapManager bootstrapManager;

  protected final PropertiesDocumentCreator creator;
  protected final DocumentFetcher fetcher;

  protected final QueryBuilder queryBuilder;

  // ******************************* Constructors *****************************

  protected AbstractQueryMacro(final CoreMacroServices core,
      final ProjectdocUser user, final BootstrapManager bootstrapManager,
      final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager,
      final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService)
  {
    super(core);
    this.user = user;
    this.bootstrapManager = bootstrapManager;

    // Built first because both the fetcher and the query builder take it.
    creator =
        new PropertiesDocumentCreator(spaceAdminCenter, spaceManager, user,
            i18nService, pageManager, attachmentManager,
            xhtmlContentNoMetrics, storeService);
    // Receives the creator built above, which the query builder also uses.
    fetcher =
        new DocumentFetcher(xhtmlContentNoMetrics, spaceAdminCenter,
            spaceManager, contentMarkerSupport, user, searchManager,
            predefinedSearchBuilder, pageManager, storeService, creator);

    // An I18NBean bound to the macro's user, passed only to the property fetcher.
    final I18NBean i18n = new I18nUserBean(user);
    // Used only through the path context below; it is not kept as a field.
    final StatefulDocumentPropertyFetcher propertyFetcher =
        new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
            pageManager, xhtmlContentNoMetrics, i18n);
    // Groups the services SelectedPropertyPath needs, including this macro's fetcher, for use by
    // the query builder.
    final SelectedPropertyPath.PathContext pathContext =
        new SelectedPropertyPath.PathContext(storeService, propertyFetcher,
            fetcher, spaceAdminCenter, spaceManager, pageManager);
    // Built last because it depends on the creator, the fetcher and the path context; the function
    // call parser is obtained from core.
    queryBuilder =
        new QueryBuilder(spaceAdminCenter, pathContext, user, creator,
            fetcher,
            doctypeService, core.createFunctionCallParser());
  }
}
