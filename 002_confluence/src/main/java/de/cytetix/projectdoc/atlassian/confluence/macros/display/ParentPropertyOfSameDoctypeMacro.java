/*
 * Renders a property of the parent page, subject to a series of checks. The current entity must be
 * a Page, its parent must be a projectdoc document, and the viewer may see the parent (this check
 * is skipped in Lucene runtime and administration contexts). Both documents must load, and
 * doDoctypesMatchToDisplayContent must accept the two doctypes and the optional parent-doctype
 * parameter. A failed check yields the default-not-set value, or the no-permission fragment in the
 * permission case. Reference tracking for the parent happens before the permission check, and a
 * recursion check runs before the content is finally created. NameListMacro reuses this macro to
 * obtain a parent's name.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesLoadContext;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.ReferenceHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.ReferenceUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

/**
 * Renders the value of a property found on the parent page as long the parent
 * page has the same doctype as the current page (the one this macro is called
 * on).
 */
public class ParentPropertyOfSameDoctypeMacro
    extends AbstractAncestorPropertyMacro {
  // ********************************** Constants *****************************

  /**
   * Unique name of this macro within the Confluence system.
   */
  public static final String MACRO_NAME = "projectdoc-transclusion-parent-property";

  /**
   * Name of the parameter to specify the doctype for parent documents to restrict.
   */
  public static final String PARAM_PARENT_DOCTYPE = "parent-doctype";

  // ********************************** Initialization ************************

  public ParentPropertyOfSameDoctypeMacro(final CoreMacroServices core,
      final ProjectdocUser user,
      final BootstrapManager bootstrapManager) {
    // All services come from the ancestor-property base class.
    super(core, user, bootstrapManager);
  }

  // ********************************* ProjectdocMacro ************************

  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body,
      final ConversionContext conversionContext)
      throws MacroExecutionException {
    // Text lookups use the current user's language.
    final I18NBean i18n = user.createI18n();

    // The name of the property to show on the parent, computed by the inherited calcPropertyName.
    final String propertyName = calcPropertyName(i18n, parameters);

    // The fallback returned on every path where the property cannot be shown.
    final String defaultNotSet = getDefaultNotSet(parameters);

    // The entity is the page being rendered, or another kind of content.
    final ContentEntityObject entity = conversionContext.getEntity();
    // Any entity that is not a Page skips straight to the default value.
    if (entity instanceof Page) {
      final Page page = (Page) entity;
      // Parent is null for a top-level page, which also leads to the default value.
      final Page parent = page.getParent();

      // A read-only page helper is enough, because here it only classifies the parent.
      final ProjectdocPageHelper projectdocPageHelper =
          ProjectdocPageHelper.readOnlyMode(xhtmlContentNoMetrics,
              contentMarkerSupport);
      // A parent that is not a projectdoc document has no properties to show.
      if (parent != null && projectdocPageHelper.isProjectdocDocument(parent)) {
        // References are recorded before the permission check, so they are tracked even when the
        // parent is not displayed.
        ReferenceUtils.handleReferencingReference(i18n, conversionContext,
            parent.getSpaceKey(), parent.getDisplayTitle());
        // Records a reference to the specific property of the parent.
        ReferenceUtils.handleReference(conversionContext, propertyName,
            parent.getSpaceKey(), parent.getDisplayTitle());

        // Viewing is denied only when the user lacks permission and the render is neither a Lucene
        // runtime nor an administration context; in those two contexts the property renders
        // regardless.
        if (!user.hasPermissionsToView(parent)
            && !TransclusionMode.isLuceneRuntimeContext(conversionContext)
            && !AdministrationMode.isAdministrationContext(conversionContext)) {
          // Returns the no-permission fragment.
          return MacroUtils.noPermissionHtmlFragment();
        }

        // Wraps the parent page so the document creator can load it.
        final ConfluenceDocument parentConfluenceDocument =
            new PageConfluenceDocument(parent);
        // The load context is derived from the current conversion context.
        final PropertiesLoadContext parentLoadContext =
            PropertiesLoadContext.createWithContext(conversionContext);
        // If the parent cannot be loaded as a properties document, the default value is shown.
        final PropertiesDocument parentDocument =
            creator.fetchDocument(parentConfluenceDocument, parentLoadContext);
        // The parent has no readable properties.
        if (parentDocument == null) {
          return defaultNotSet;
        }

        // The current page is wrapped the same way, so its context and doctype can be read.
        final ConfluenceDocument confluenceDocument =
            new PageConfluenceDocument(page);
        // Later fetches and the content rendering use this derived context.
        final ConversionContext copyConversionContext =
            confluenceDocument.createContext(conversionContext);
        // A separate load context is built for the current page.
        final PropertiesLoadContext loadContext =
            PropertiesLoadContext.createWithContext(conversionContext);
        // The projectdoc form of the current page is tried first; on null, the code falls back to
        // the properties document fetched through the copied context.
        final ProjectdocDocument thisProjectdocDocument =
            creator.fetchProjectdocDocument(confluenceDocument, loadContext);

        // The doctype property name is localized, and the same name is looked up on both
        // documents.
        final String doctypeName =
            i18n.getText("projectdoc.doctype.common.doctype");

        // Set on exactly one of the two branches below.
        final DocumentProperty thisDoctype;
        if (thisProjectdocDocument != null) {
          // The doctype is read from the projectdoc document.
          thisDoctype = thisProjectdocDocument.getProperty(doctypeName);
        } else {
          // The fallback used when the current page does not load as a projectdoc document.
          final PropertiesDocument thisDocument =
              creator.fetchDocument(copyConversionContext, loadContext);
          // With neither form available, the default value is returned.
          if (thisDocument == null) {
            return defaultNotSet;
          }
          // The doctype is read from the fallback document.
          thisDoctype = thisDocument.getProperty(doctypeName);
        }

        // Optional; null when absent. NameListMacro fills it with its own doctype list.
        final String parentDoctypeName =
            getParameter(parameters, PARAM_PARENT_DOCTYPE, null);
        // Either doctype property may still be missing; the match check receives it as returned.
        final DocumentProperty parentDoctype =
            parentDocument.getProperty(doctypeName);
        // The parent's context is derived from the copied context of the current page.
        final ConversionContext parentContext =
            parentDocument.createContext(copyConversionContext);

        // Only when the doctypes match does rendering go ahead; otherwise the default value is
        // returned.
        if (doDoctypesMatchToDisplayContent(copyConversionContext, thisDoctype,
            parentContext, parentDoctype, parentDoctypeName)) {
          // A helper built per call to detect properties that reference each other in a loop.
          final ReferenceHelper referenceHelper = new ReferenceHelper(user,
              bootstrapManager, pageManager);
          // A non-null result is an error box for a recursive reference to this parent property.
          final String errorMessageBox =
              referenceHelper.handleReferenceRecursion(copyConversionContext,
                  parentConfluenceDocument.getId(), propertyName,
                  "displayParentDocumentProperty");
          // The error box replaces the property value.
          if (errorMessageBox != null) {
            return errorMessageBox;
          }

          // This writes into the caller's parameter map; when called from NameListMacro, that map
          // is already a copy.
          parameters.put("normalize-value", Boolean.toString(false));

          // Renders the property of the parent document using the current page's copied context.
          return createContent(parameters, copyConversionContext, propertyName,
              defaultNotSet, parentDocument);
        }
      }
    }

    // The default value is reached whenever the entity is not a Page, the parent is missing or not
    // a projectdoc document, or the doctypes do not match.
    return defaultNotSet;
  }
}
