/*
 * Decides which property names this macro handles for an attachment named by the "name" parameter.
 * With a blank plain-text body, it takes every non-artificial property of the current document
 * that carries the control string built from the file name. That happens only when the document's
 * marker property for that file is non-blank. Otherwise the body is split by comma and its names
 * are used as they are, without checking that the document has them.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.MacroParameterConfig;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.attachment.AttachedDocumentPropertiesUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.EmptyPageBodyHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DocumentPropertiesSupplyAttachmentMacro
    extends AbstractDocumentPropertiesMacro
{

  public static final String MACRO_NAME =
      "projectdoc-properties-supply-by-attachment-macro";

  /**
   * The name of the attachment containing the properties.
   */
  public static final String PARAM_ATTACHMENT_FILE_NAME = "name";

  public DocumentPropertiesSupplyAttachmentMacro(
      final CoreMacroServices core, final ProjectdocUser user)
  {
    super(core, user, false);
  }

  @Override
  public Macro.BodyType getBodyType()
  {
    // The body holds the explicit comma-separated selection of property names, so plain text is
    // enough.
    return Macro.BodyType.PLAIN_TEXT;
  }

  @Override
  protected void overrideParameters(final I18NBean i18n, final String body,
      final Map<String, String> parameters,
      final ConversionContext conversionContext)
  {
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
    // A blank body means "everything from the attachment", so an explicit list always wins over
    // the attachment's full set.
    if (EmptyPageBodyHelper.isBlankValue(body))
    {
      return applyAllPropertiesInAttachment(parameterConfig, document);
    }

    return applyOnlySelected(body);
  }

  private PropertyNamesOrganizer applyAllPropertiesInAttachment(
      final MacroParameterConfig parameterConfig,
      final PropertiesDocument document)
  {
    final String fileName =
        parameterConfig.getParameter(PARAM_ATTACHMENT_FILE_NAME, null);

    final PropertyNamesOrganizer propertyNames =
        new PropertyNamesOrganizerList();
    // Without a file name, no marker or control string can be built, and the result is an empty
    // organizer.
    if (StringUtils.isBlank(fileName))
    {
      return propertyNames;
    }

    final String markerPropertyName =
        AttachedDocumentPropertiesUtils.createMarkerPropertyName(fileName);
    // A blank original value of the marker property ends the method with no names, even if
    // properties carry the attachment's control.
    if (DocumentProperty
        .isBlankOriginal(document.getProperty(markerPropertyName)))
    {
      return propertyNames;
    }

    // The control string is derived from the same file name as the marker, so both checks refer to
    // one attachment.
    final String controlString =
        AttachedDocumentPropertiesUtils.createControlString(fileName);
    for (final DocumentProperty property : document
        .getNonArtificialProperties().values())
    {
      if (property.hasControl(controlString))
      {
        propertyNames.add(property.getName());
      }
    }

    return propertyNames;
  }

  private PropertyNamesOrganizer applyOnlySelected(final String body)
  {
    final PropertyNamesOrganizer propertyNames =
        new PropertyNamesOrganizerList();
    // Example: a body of "Owner, Status" yields the names Owner and Status, in that order.
    for (final String name : Utils.splitByComma(body))
    {
      propertyNames.add(name);
    }

    return propertyNames;
  }
}
