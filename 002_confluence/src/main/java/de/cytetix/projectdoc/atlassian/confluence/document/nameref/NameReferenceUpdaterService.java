package de.cytetix.projectdoc.atlassian.confluence.document.nameref;

import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import javax.annotation.Nullable;

/**
 * A service to update the name references of documents.
 */
public interface NameReferenceUpdaterService
{
  /**
   * Updates name references due to an update call.
   *
   * @param oldDocument the former state of the document (if known).
   * @param newDocument the current state of the document.
   * @param i18n the localization access for the user's context.
   */
  void updateNameReferencesOnUpdate(
      @Nullable PropertiesDocument oldDocument,
      PropertiesDocument newDocument, I18NBean i18n);

  /**
   * Updates name references to the given document.
   *
   * @param newDocument the current state of the document.
   */
  void updateNameReferences(PropertiesDocument newDocument);

  /**
   * Removes name references due to a delete call.
   *
   * @param oldDocument the former state of the document.
   */
  void updateNameReferencesOnDelete(PropertiesDocument oldDocument);

}
