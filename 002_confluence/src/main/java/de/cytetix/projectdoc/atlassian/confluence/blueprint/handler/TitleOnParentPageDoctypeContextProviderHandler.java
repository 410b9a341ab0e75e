/*
 * Decides from blueprint context markers, and otherwise from the parent page's doctype, whether a
 * handler step applies. Both methods read the same two markers from the context held by the
 * ContextProviderHelper. isActivated looks only at those markers. handle goes on, when the
 * any-parent marker is not true, through the doctype service, the parent page, the document store
 * and the fragment renderer to compare doctypes.
 */
package de.cytetix.projectdoc.atlassian.confluence.blueprint.handler;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderHelper;
import de.cytetix.projectdoc.atlassian.confluence.blueprint.provider.ContextProviderSupportService;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.DoctypeProperty;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctype;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;

public class TitleOnParentPageDoctypeContextProviderHandler implements ContextProviderHandler
{
  public static final String BLUEPRINT_MARKER_PARENT = "adjust-title-on-parent";

  public static final String BLUEPRINT_MARKER_ANY_PARENT =
      "adjust-title-on-any-parent";

  private final ContextProviderSupportService support;

  private final ContextProviderHelper handler;

  public TitleOnParentPageDoctypeContextProviderHandler(
      final ContextProviderSupportService support,
      final ContextProviderHelper handler)
  {
    this.support = support;
    this.handler = handler;
  }

  @Override
  public boolean isActivated()
  {
    final ProjectDocContext blueprintContext = handler.getBlueprintContext();

    final Object anyParentValue = blueprintContext.getMap()
        .get(BLUEPRINT_MARKER_ANY_PARENT);
    if (anyParentValue != null && Boolean.valueOf(anyParentValue.toString()))
    {
      return true;
    }

    final Object parentValue =
        blueprintContext.getMap().get(BLUEPRINT_MARKER_PARENT);

    return parentValue == null || Boolean.valueOf(parentValue.toString());
  }

  @Override
  public boolean handle()
  {
    ProjectDocContext blueprintContext = handler.getBlueprintContext();

    boolean matches = false;
    final Object anyParentValue = blueprintContext.getMap()
        .get(BLUEPRINT_MARKER_ANY_PARENT);
    if (anyParentValue != null && Boolean.valueOf(anyParentValue.toString()))
    {
      matches = true;
    }
    else
    {
      final String doctypeId = blueprintContext.getTemplateLabel();
      final ProjectdocDoctype doctype =
          support.getDoctypeService().getDoctype(doctypeId);
      if (doctype != null)
      {
        final I18NBean i18n = handler.getI18n();
        final String parentName =
            i18n.getText("projectdoc.doctype.common.parent");
        final DoctypeProperty property = doctype.get(parentName);
        if (property != null)
        {
          final Page parentPage =
              handler.fetchParentPage(blueprintContext);
          if (parentPage != null)
          {
            final ConfluenceDocument parentDocument =
                new PageConfluenceDocument(parentPage);
            final ConversionContext conversionContext =
                parentDocument.createContext();

            final ProjectdocDocument projectdocDocument =
                support.getStoreService()
                    .getDocumentFor(support.getSpaceAdminCenter(),
                        parentDocument, conversionContext);
            if (projectdocDocument != null)
            {
              final String parentDoctypeName =
                  i18n.getText("projectdoc.doctype.common.doctype");
              final DocumentProperty parentDoctype =
                  projectdocDocument.getProperty(parentDoctypeName);
              if (parentDoctype != null)
              {
                // The doctype property is rendered against the parent page's own conversion
                // context before its rendered value can be compared with the doctypes the parent
                // property accepts.
                parentDoctype.renderAndSet(conversionContext,
                    support.getFragmentRenderer());
                matches =
                    property.hasDoctype(parentDoctype.getRenderedValue());
              }
            }
          }
        }
      }
    }
    return matches;
  }
}
