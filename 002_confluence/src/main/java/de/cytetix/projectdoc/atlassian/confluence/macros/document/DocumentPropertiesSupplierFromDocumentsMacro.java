/*
 * Collects the names of properties that carry a supplied or unsupplied control. It reads them from
 * each document listed in the supplier-documents parameter or, when that list is blank and
 * supplier-properties is non-blank, from the rendering document itself. readPropertyNames resolves
 * each comma-separated reference through fetchDocument, which looks up the page and then the
 * stored document. It hands every resolved document to handleSuppliedProperties, and all matches
 * go into one PropertyNamesOrganizerList. createMisconfigurationMessage adds an error page when
 * both parameters are blank, and short-description extraction is turned off both in the parameters
 * and in extractShortDescription.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.MacroParameterConfig;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PageReferenceTitle;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects the names of properties that documents declare as supplied or
 * unsupplied. For this the macro supports the property specification in
 * combination with its {@link #PARAM_SUPPLIER_DOCUMENTS documents} parameter.
 */
public class DocumentPropertiesSupplierFromDocumentsMacro
    extends AbstractDocumentPropertiesMacro
{

  public static final String MACRO_NAME =
      "projectdoc-properties-supplier-from-documents-macro";

  public static final String PARAM_SUPPLIER_DOCUMENTS = "supplier-documents";

  public static final String PARAM_SUPPLIER_PROPERTIES = "supplier-properties";

  public DocumentPropertiesSupplierFromDocumentsMacro(
      final CoreMacroServices core, final ProjectdocUser user)
  {
    // Construction is shared by the other property macros in this package, which pass the same
    // false flag to the base class.
    super(core, user, false);
  }

  @Override
  public Macro.BodyType getBodyType()
  {
    return Macro.BodyType.NONE;
  }

  @Override
  protected void overrideParameters(final I18NBean i18n, final String body,
      final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
    // Forcing this parameter to "false" overrides any value the user set, so the parameter map
    // agrees with extractShortDescription returning false.
    parameters.put("extract-short-description-from-metadata-table", "false");
  }

  @Override
  protected boolean extractShortDescription(
      final MacroParameterConfig parameterConfig)
  {
    return false;
  }

  @Override
  protected PropertyNamesOrganizer readPropertyNames(
      final MacroParameterConfig parameterConfig, final I18NBean i18n,
      final PropertiesDocument document, final String body)
  {
    final PropertyNamesOrganizerList names = new PropertyNamesOrganizerList();

    // The default is null here but "" for supplier-properties below, and both are only tested for
    // blankness. The value of supplier-properties is never read beyond that test.
    final String documentNames =
        parameterConfig.getParameter(PARAM_SUPPLIER_DOCUMENTS, null);
    final String propertyNames =
        parameterConfig.getParameter(PARAM_SUPPLIER_PROPERTIES, "");
    // A non-blank supplier-properties acts as a switch: it makes the current document a source
    // when no documents are listed, and it lets a listed reference to the current page count.
    final boolean hasPropertyNames = StringUtils.isNotBlank(propertyNames);
    if (StringUtils.isNotBlank(documentNames))
    {
      final Page page = document.getPage();
      final ConversionContext conversionContext =
          parameterConfig.getConversionContext();
      // Each comma-separated entry is resolved on its own, and an unresolvable one yields null and
      // is skipped. No error is raised for it.
      for (final String referenceString : Utils.splitByComma(documentNames))
      {
        final PropertiesDocument referencedDocument =
            fetchDocument(conversionContext, page, referenceString);
        // A reference that resolves to the rendering page is skipped unless supplier-properties is
        // non-blank or there is no page. Example: for "Alpha, Current" with blank
        // supplier-properties, only Alpha's names are added.
        if (referencedDocument != null
            && (hasPropertyNames || page == null
                || page.getId() != referencedDocument.getDocumentId()))
        {
          handleSuppliedProperties(parameterConfig, names, referencedDocument);
        }
      }
    }
    else if (hasPropertyNames)
    {
      handleSuppliedProperties(parameterConfig, names, document);
    }

    return names;
  }

  @Override
  protected String createMisconfigurationMessage(final I18NBean i18n,
      final MacroParameterConfig parameterConfig,
      final DelegateDocumentHelper.DelegateDocumentRepresentative delegateDocument)
  {
    final String superMessage = super
        .createMisconfigurationMessage(i18n, parameterConfig, delegateDocument);
    final String documentNames =
        parameterConfig.getParameter(PARAM_SUPPLIER_DOCUMENTS, null);
    // The extra message is produced only when both supplier-documents and supplier-properties are
    // blank. In that case it is appended after any message the base class reports.
    if (StringUtils.isBlank(documentNames))
    {
      final String propertyNames =
          parameterConfig.getParameter(PARAM_SUPPLIER_PROPERTIES, null);
      if (StringUtils.isBlank(propertyNames))
      {
        final String errorMessage = MacroUtils.renderHelpAndErrorPage(i18n,
            "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-properties-supplier-from-documents-macro.configError.documentsAndPropertiesMustNotBeBothEmpty");
        if (superMessage != null)
        {
          return superMessage + errorMessage;
        }

        return errorMessage;
      }
    }

    return superMessage;
  }

  private void handleSuppliedProperties(
      final MacroParameterConfig parameterConfig,
      final PropertyNamesOrganizer names,
      final PropertiesDocument referencedDocument)
  {
    // An id scopes the control names. A blank id matches "supplied"/"unsupplied", and an id "x"
    // matches only "supplied:x"/"unsupplied:x".
    final String id = parameterConfig.getParameter("id", null);

    final String suppliedControl;
    final String unsuppliedControl;
    if (StringUtils.isBlank(id))
    {
      suppliedControl = "supplied";
      unsuppliedControl = "unsupplied";
    }
    else
    {
      suppliedControl = "supplied:" + id;
      unsuppliedControl = "unsupplied:" + id;
    }

    // Only non-artificial properties are checked, and a property with either control contributes
    // its name once per document.
    for (final DocumentProperty property : referencedDocument
        .getNonArtificialProperties().values())
    {
      if (property.hasControl(suppliedControl)
          || property.hasControl(unsuppliedControl))
      {
        final String propertyName = property.getName();
        names.add(propertyName);
      }
    }
  }

  private PropertiesDocument fetchDocument(
      final ConversionContext conversionContext, final Page page,
      final String referenceString)
  {
    // The reference is parsed relative to the current page, which may be null when the macro
    // renders outside a page.
    final PageReferenceTitle reference =
        PageReferenceTitle.fromString(page, referenceString);
    final Page referencedPage = reference.getPage(spaceManager, pageManager);
    if (referencedPage != null)
    {
      final ConfluenceDocument confluenceDocument =
          new PageConfluenceDocument(referencedPage);
      // The returned PropertiesDocument pairs the referenced page with its stored document and
      // takes the space key from the current conversion context, not from the referenced page.
      final ProjectdocDocument referencedDocument = storeService
          .getDocumentFor(spaceAdminCenter, confluenceDocument,
              conversionContext);
      if (referencedDocument != null)
      {
        return new PropertiesDocument(referencedPage, referencedDocument,
            conversionContext.getSpaceKey());
      }
    }
    // Null covers both a page that was not found and a page without a stored document.
    return null;
  }
}
