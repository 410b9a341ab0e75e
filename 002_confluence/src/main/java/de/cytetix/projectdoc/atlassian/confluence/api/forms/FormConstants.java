/*
 * String keys and values shared by blueprint forms, covering target location, title adjustment,
 * page updates, variable value adjustment and title encoding; the class only holds constants.
 */
package de.cytetix.projectdoc.atlassian.confluence.api.forms;

/**
 * Constants used in the various blueprints that are relevant to most of the
 * others.
 */
public final class FormConstants
{
  public static final String PAGE = "de.projectdoc.page";

  public static final String PARENT_PAGE_ID = "parentPageId";

  /**
   * Paired by name with the personal and default location values declared just below.
   */
  public static final String TARGET_LOCATION = "targetLocation";

  public static final String TARGET_LOCATION_PERSONAL_LOCATION = "personalLocation";

  public static final String TARGET_LOCATION_DEFAULT_LOCATION = "defaultLocation";

  public static final String TITLE_ADJUST_REQUEST = "adjustTitleAfterMoveRequest";

  public static final String UPDATE_PAGES_REFERENCED_BY_PROPERTIES = "updatePagesReferencedByProperties";

  public static final String DELEGATE_DOCUMENT_PARENT =
      "request-projectdoc.xml.delegate-document.parent";

  public static final String KEY_ADJUST_VAR_VALUES_TO_DATE_PICKER =
      "projectdoc-adjustVarValues-toDatePicker";

  public static final String KEY_ADJUST_VAR_VALUES_TO_XHTML =
      "projectdoc-adjustVarValues-toXhtml";

  public static final String KEY_ADJUST_VAR_VALUES_EXPAND_VERSION =
      "projectdoc-adjustVarValues-expandVersion";

  public static final String KEY_REPLACE_FIELDS_REQUEST =
      "projectdoc-replace-fields-request";

  /**
   * Title encoding keys, with prepend and append declared below as location values.
   */
  public static final String TITLE_ENCODING_CONTROL = "titleEncodingControl";

  public static final String TITLE_ENCODING = "titleEncoding";

  public static final String TITLE_ENCODING_LOCATION_PREPEND = "prepend";

  public static final String TITLE_ENCODING_LOCATION_APPEND = "append";

  /**
   * Private constructor keeps the class from being instantiated, so it serves only as a holder of
   * constants.
   */
  private FormConstants()
  {
    // empty on purpose
  }
}
