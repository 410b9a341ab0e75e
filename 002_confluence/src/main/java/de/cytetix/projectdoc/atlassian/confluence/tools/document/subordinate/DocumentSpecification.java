package de.cytetix.projectdoc.atlassian.confluence.tools.document.subordinate;

import java.io.Serializable;
import java.util.Map;

/**
 * The specification of a document metadata and meta model.
 */
public class DocumentSpecification implements Serializable {
  // ********************************* Fields *********************************

  /** The serial version UID. */
  private static final long serialVersionUID = 1L;

  private final String moduleCompleteKey;
  private final String templateKey;
  private final String templateLabel;
  private final String nameKey;
  private final String shortDescriptionKey;
  /**
   * Held as a string, not a boolean; whatever text was supplied is kept as it stands and never
   * parsed here.
   */
  private final String noPageTitlePrefix;

  // ****************************** Constructors ******************************

  /**
   * Default constructor.
   * 
   * @param moduleCompleteKey
   *          the complete key of the addon providing the definition.
   * @param templateKey
   *          the name of the template file.
   * @param templateLabel
   *          the label identifying the template and metamodel.
   * @param nameKey
   *          the key for the name of the document in the message package of
   *          <i>moduleCompleteKey</i>.
   * @param shortDescriptionKey
   *          the key for the short description of the document in the message
   *          package of <i>moduleCompleteKey</i>.
   * @param noPageTitlePrefix
   *          <code>true</code> if the document page title should be prefixed
   *          with the empty string and no separator - <code>false</code> if
   *          the standard page title prefix and separator should be added.
   */
  public DocumentSpecification(final String moduleCompleteKey,
      final String templateKey, final String templateLabel,
      final String nameKey, final String shortDescriptionKey,
      final String noPageTitlePrefix) {
    this.moduleCompleteKey = moduleCompleteKey;
    this.templateKey = templateKey;
    this.templateLabel = templateLabel;
    this.nameKey = nameKey;
    this.shortDescriptionKey = shortDescriptionKey;
    this.noPageTitlePrefix = noPageTitlePrefix;
  }

  // ****************************** Static Methods ****************************

  /**
   * Creates an instance from a map.
   * 
   * @param map
   *          the map providing the values.
   * @return the instantiated specification.
   */
  public static final DocumentSpecification fromMap(
      final Map<String, Object> map) {
    // String.valueOf turns a missing or null entry into the four-character text "null", not a null
    // field, so callers cannot tell an absent key from one with that literal value by checking for
    // null.
    final DocumentSpecification specification = new DocumentSpecification(
        String.valueOf(map.get("moduleCompleteKey")),
        String.valueOf(map.get("templateKey")),
        String.valueOf(map.get("templateLabel")),
        String.valueOf(map.get("nameKey")),
        String.valueOf(map.get("shortDescriptionKey")),
        String.valueOf(map.get("noPageTitlePrefix")));
    return specification;
  }

  // ****************************** Instance Methods **************************

  // --- bean methods ---------------------------------------------------------

  /**
   * Returns the complete key of the addon providing the definition.
   * 
   * @return the complete addon key.
   */
  public String getModuleCompleteKey() {
    return moduleCompleteKey;
  }

  /**
   * Returns the name of the template file.
   * 
   * @return the template name.
   */
  public String getTemplateKey() {
    return templateKey;
  }

  /**
   * Returns the label identifying the template and metamodel.
   * 
   * @return the label of the template.
   */
  public Object getTemplateLabel() {
    // Declared as Object although the field is a String; callers get no String type without a
    // cast.
    return templateLabel;
  }

  /**
   * Returns the key for the name of the document in the message package of
   * {@link #getModuleCompleteKey()}.
   * 
   * @return the message key for the name of the document.
   */
  public String getNameKey() {
    return nameKey;
  }

  /**
   * Returns the key for the short description of the document in the message
   * package of {@link #getModuleCompleteKey()}.
   * 
   * @return the message key for the short description.
   */
  public String getShortDescriptionKey() {
    return shortDescriptionKey;
  }

  /**
   * Returns the <code>true</code> if the document page title should be prefixed
   * with the empty string and no separator - <code>false</code> if the standard
   * page title prefix and separator should be added.
   * 
   * @return if the prefix and separator for the page title should be added.
   */
  public String isNoPageTitlePrefix() {
    // Returns the raw string supplied at construction, so a value from fromMap may be "null" when
    // the map had no such entry.
    return noPageTitlePrefix;
  }
}
