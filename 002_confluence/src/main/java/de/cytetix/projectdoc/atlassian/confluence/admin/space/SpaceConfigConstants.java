package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;

/**
 * Constants of properties commonly used in space configuration.
 */
public final class SpaceConfigConstants
{
  /**
   * Denotes that the value of the property should be taken from the default
   * space configuration used for application defaults.
   */
  public static final String SPACE_DEFAULT_PROPERTY_VALUE = "space-default";

  /**
   * Denotes a default space closure.
   */
  public static final String DEFAULT_SPACE_CLOSURE = "default-space-closure";

  /**
   * The name of the property in the space holding the key of the delegate space
   * for displaying metadata information.
   */
  public static final String DELEGATE_SPACE_PROPERTY = "delegate-space";

  /**
   * The name of the property in the space holding the keys of the search spaces
   * for queries. If not specified, the delegate space is used. If several
   * spaces should be consulted, the keys need to be separated by comma.
   */
  public static final String SEARCH_SPACE_PROPERTY = "search-space";

  /**
   * The name of the property in the general configuration holding the key of
   * the reference space for displaying metadata information. This space is used
   * as default if no delegate space is defined for a single space.
   */
  public static final String REFERENCE_SPACE_PROPERTY = "reference-space";

  /**
   * The value of the property {@link #DELEGATE_SPACE_PROPERTY} denoting that
   * the current space itself should be used as delegate space.
   */
  public static final String SELF_SPACE_PARAMETER = "self-space";

  /**
   * The value of the property {@link #SEARCH_SPACE_PROPERTY} denoting that the
   * current space itself should be used as search space.
   * <p>
   * Note that this setting will always use the current space and not check if
   * this space is also set as delegate space.
   * </p>
   * <p>
   * In case a delegate space is set and not the current space, use the macro
   * parameter with this name to include the current space.
   * </p>
   */
  public static final String SEARCH_SPACE_LOCAL_PROPERTY = "search-space-local";

  /**
   * Flags, whether to use the delegate space as search space in case no search
   * space has been set explicitely.
   */
  public static final String USE_DELEGATE_SPACE_AS_SEARCH_SPACE_PROPERTY = "use-delegate-space-as-search-space";

  /**
   * Flags, whether to use the default space instead of the delegate space.
   */
  public static final String USE_DEFAULT_SPACE_PROPERTY = "use-default-space";

  /**
   * Flags, whether another properties page provides extensions for properties.
   */
  public static final String SPACE_PROPERTIES_EXTENSION = "space-properties-extension";

  /**
   * The space properties extensions document types.
   */
  public static final String SPACE_PROPERTIES_EXTENSION_DOCTYPES = "space-properties-extension-doctypes";

  /**
   * The pattern for the space key, title or original title of the properties
   * extension page synchronized with dokuments from within the module.
   */
  public static final String SPACE_PROPERTIES_EXTENSION_PATTERN = "space-properties-extension-pattern";

  /**
   * The default key of the delegate and search space. To comply with a typical
   * usage of a space with index page, we choose <tt>IDX</tt>.
   * 
   * @see #DELEGATE_SPACE_PROPERTY
   * @see #SEARCH_SPACE_PROPERTY
   */
  public static final String DEFAULT_DELEGATE_AND_SEARCH_SPACE_KEY = "IDX";

  /**
   * The explicit reference to the current space.
   * 
   * @see #DELEGATE_SPACE_PROPERTY
   * @see #SEARCH_SPACE_PROPERTY
   */
  public static final String SPACE_REF_SELF = "#SELF";

  /**
   * Name of the space property holding the locale of the space.
   */
  public static final String SPACE_LOCALE_PROPERTY = "space-locale";

  /**
   * Name of the flag property that hides the document metadata.
   */
  public static final String HIDE_METADATA_PROPERTY = "hide-metadata";

  /**
   * Name of the flag property that hides the document metadata when printing.
   */
  public static final String HIDE_METADATA_PROPERTY_FOR_PRINTING = "hide-metadata-for-printing";

  /**
   * Name of the flag property that hides the document type box.
   */
  public static final String HIDE_DOCUMENT_TYPE_BOX = "hide-document-type-box";

  /**
   * Controls whether document properties should be rendered as table or list.
   */
  public static final PropertyName RENDER_METADATA_AS = new PropertyName(
      "render-metadata-as", "render-as", true, "table");

  /**
   * Controls whether the short description should be extracted from the
   * metadata table.
   */
  public static final String EXTRACT_SHORT_DESCRIPTION = "extract-short-description-from-metadata-table";

  /**
   * Flags, whether the transclusion box of documents should be rendered.
   */
  public static final String RENDER_TRANSCLUSION_BOX = "render-transclusion-box";

  /**
   * Flag to set the transclusion group box display mode to only with edit
   * permission.
   */
  public static final String RENDER_TRANSCLUSION_BOX_EDIT_PERM = "only-with-edit-permission";

  /**
   * Flag to set the transclusion group box display mode to never.
   */
  public static final String RENDER_TRANSCLUSION_BOX_NEVER = "never";

  /**
   * Flag to set the transclusion group box display mode to always.
   */
  public static final String RENDER_TRANSCLUSION_BOX_ALWAYS = "always";

  /**
   * Name of the space property holding the CSS class for metadata rendered as definition list.
   */
  public static final String SPACE_PROP_DL_CLASS = "dl-class";

  /**
   * Name of the space property holding the CSS class for metadata rendered as table.
   */
  public static final String SPACE_PROP_TABLE_CLASS = "table-class";

  /**
   * Unlike most names here this one is dotted, so lookups must use it verbatim and not derive it
   * from a hyphenated name.
   */
  public static final String SPACE_PROP_CSS_TABLE_SELECTED_PROPERTIES = "projectdoc.css.table.selected-properties";

  /**
   * The project-* names below identify the project a space documents, each held as its own space
   * property.
   */
  public static final String PROJECT_NAME = "project-name";

  public static final String PROJECT_GROUP_ID = "project-group-id";

  public static final String PROJECT_ARTIFACT_ID = "project-artifact-id";

  public static final String PROJECT_VERSION = "project-version";

  public static final String PROJECT_TYPE = "project-type";

  public static final String PROJECT_CLASSIFIER = "project-classifier";

  /**
   * Name of the property whose value is one of A_READER, A_WRITER or A_PRINTER.
   */
  public static final String PRETEND_BEING_A = "pretend-being-a";

  /**
   * Value of PRETEND_BEING_A for the reader role.
   */
  public static final String A_READER = "reader";

  /**
   * Value of PRETEND_BEING_A for the writer role.
   */
  public static final String A_WRITER = "writer";

  /**
   * Value of PRETEND_BEING_A for the printer role.
   */
  public static final String A_PRINTER = "printer";

  /**
   * The property name of the project document under which the jira tasks are
   * found.
   */
  public static final String JIRA_NAME = "projectdoc.jira.name";

  /**
   * The property name of the project document containing the project key to jira
   * tasks.
   */
  public static final String JIRA_PROJECT = "projectdoc.jira.project";

  /**
   * Holds constants only, so the private constructor keeps the class from being instantiated.
   */
  private SpaceConfigConstants()
  {
    // prevent instantiation.
  }
}
