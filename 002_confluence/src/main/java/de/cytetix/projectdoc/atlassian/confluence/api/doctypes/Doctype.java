package de.cytetix.projectdoc.atlassian.confluence.api.doctypes;

import com.atlassian.confluence.util.i18n.I18NBean;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Constants related to the document processing.
 *
 */
public abstract class Doctype
{
  // ********************************************************* Constants & Enums

  /**
   * a reference to the document type with some meta information about that
   * document type
   */
  public static final String DOCTYPE = "projectdoc.doctype.common.doctype";

  /**
   * Key for the link to the document type's homepage.
   */
  public static final String HOMEPAGE_URL =
      "projectdoc.doctype.common.doctype.homepage.link";

  /**
   * the name of the document subtype
   */
  public static final String DOCSUBTYPE = "projectdoc.doctype.common.docsubtype";

  /**
   * the name of the more generic document type
   */
  public static final String IS_A = "projectdoc.doctype.common.is-a";

  /**
   * a reference to a document
   */
  public static final String IS_OF = "projectdoc.doctype.common.is-of";

  /**
   * a reference to a document
   */
  public static final String IN_CONTEXT =
      "projectdoc.doctype.common.in-context";

  /**
   * the short name of the document type
   */
  public static final String SHORT_NAME =
      "projectdoc.doctype.common.shortName";

  /**
   * the abbreviation of the document type
   */
  public static final String ABBREVIATION =
      "projectdoc.doctype.common.abbreviation";

  /**
   * the index key for this document type
   */
  public static final String INDEX_KEY =
      "projectdoc.doctype.common.indexKey";

  /**
   * the name of the document type
   */
  public static final String NAME = "projectdoc.doctype.common.name";

  /**
   * the name of the reference
   */
  public static final String REFERENCE =
      "projectdoc.doctype.common.reference";

  /**
   * the name of the role aspects
   */
  public static final String ASPECTS = "projectdoc.doctype.common.aspects";

  /**
   * name of the document for parts
   */
  public static final String DELEGATE_DOCUMENT =
      "projectdoc.doctype.common.delegateDocument.name";

  /**
   * name of the doctype property of the document for parts
   */
  public static final String DELEGATE_DOCUMENT_DOCTYPE =
      "projectdoc.doctype.common.delegateDocumentDoctype.name";

  /**
   * name of the is-a property of the document for parts
   */
  public static final String DELEGATE_DOCUMENT_IS_A =
      "projectdoc.doctype.common.delegateDocumentIsA.name";

  /**
   * name of the document reference property
   */
  public static final String DELEGATE_DOCUMENT_IS_OF =
      "projectdoc.doctype.common.delegateDocumentIsOf.name";

  /**
   * name of the document in context property
   */
  public static final String DELEGATE_DOCUMENT_IN_CONTEXT =
      "projectdoc.doctype.common.delegateDocumentInContext.name";

  /**
   * reference to the document for parts.
   */
  public static final String DELEGATE_DOCUMENT_PAGE_REF =
      "projectdoc.doctype.common.delegateDocument.pageRef";

  /**
   * A link to the part document.
   */
  public static final String DELEGATE_DOCUMENT_PAGE_LINK =
      "projectdoc.doctype.common.delegateDocument.pageLink";

  /**
   * short description of the document part
   */
  public static final String SHORT_DESCRIPTION =
      "projectdoc.doctype.common.shortDescription";

  /**
   * parent part document
   */
  public static final String PARENT =
      "projectdoc.doctype.common.parent";

  /**
   * children part document
   */
  public static final String CHILDREN =
      "projectdoc.doctype.common.children";

  /**
   * prefix for the identifier
   */
  public static final String ID_PREFIX =
      "projectdoc.doctype.common.idPrefix";

  /**
   * the identifier
   */
  public static final String IDENTIFIER =
      "projectdoc.doctype.common.identifier";

  /**
   * auto numbering for the identifier
   */
  public static final String AUTO_IDENTIFIER =
      "projectdoc.doctype.common.autoIdentifier";

  /**
   * key used for sorting the entries
   */
  public static final String SORT_KEY = "projectdoc.doctype.common.sortKey";

  /**
   * CSS style information used for presentation
   */
  public static final String CSS_STYLE_INFORMATION =
      "projectdoc.doctype.common.cssStyleInformation";

  /**
   * CSS class information used for presentation
   */
  public static final String CSS_CLASS_INFORMATION =
      "projectdoc.doctype.common.cssClassInformation";

  /**
   * The versions the document applies to.
   */
  public static final String TARGET_VERSIONS =
      "projectdoc.doctype.common.targetVersions";

  /**
   * The products the document applies to.
   */
  public static final String TARGET_PRODUCTS =
      "projectdoc.doctype.common.targetProducts";

  /**
   * The audience the document is targetet at.
   */
  public static final String AUDIENCE =
      "projectdoc.doctype.common.audience";

  /**
   * The subject of the document.
   */
  public static final String SUBJECT =
      "projectdoc.doctype.common.subject";

  /**
   * Additional categories for the document.
   */
  public static final String CATEGORIES =
      "projectdoc.doctype.common.categories";

  /**
   * Additional tags for the document.
   */
  public static final String TAGS = "projectdoc.doctype.common.tags";

  /**
   * Additional flags for the document.
   */
  public static final String FLAGS = "projectdoc.doctype.common.flags";

  /**
   * The label for the document.
   */
  public static final String LABEL = "projectdoc.doctype.common.labels";

  /**
   * type information of the document
   */
  public static final String TYPE = "projectdoc.doctype.common.type";

  /**
   * the iteration the document belongs to
   */
  public static final String ITERATION =
      "projectdoc.doctype.common.iteration";

  /**
   * The four iteration keys are full message keys of the iteration macro, not
   * "projectdoc.doctype.common" keys, so they resolve only where those messages are loaded.
   */
  public static final String ITERATION_RELEASED =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence"
          + ".projectdoc-iteration.param.value.value.released.label";

  public static final String ITERATION_PRODUCTION =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence"
          + ".projectdoc-iteration.param.value.value.production.label";

  public static final String ITERATION_DEPRECATED =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence"
          + ".projectdoc-iteration.param.value.value.deprecated.label";

  public static final String ITERATION_REMOVED =
      "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence"
          + ".projectdoc-iteration.param.value.value.removed.label";

  /**
   * the date of the document
   */
  public static final String DATE = "projectdoc.doctype.common.date";

  /**
   * Name of a document this document continues.
   */
  public static final String CONTINUATION_OF =
      "projectdoc.doctype.common.continuationOf";

  /**
   * the creation date of the document
   */
  public static final String CREATION_DATE =
      "projectdoc.doctype.common.creationDate";

  /**
   * the creation date in ms format
   */
  public static final String CREATION_DATE_MS =
      "projectdoc.doctype.common.creationDateMs";

  /**
   * the creation date in normalized format
   */
  public static final String CREATION_DATE_NORMALIZED =
      "projectdoc.doctype.common.creationDateNormalized";

  /**
   * the time of the creation
   */
  public static final String CREATION_TIME =
      "projectdoc.doctype.common.creationTime";

  /**
   * the time of the last modification
   */
  public static final String LAST_MODIFICATION_TIME =
      "projectdoc.doctype.common.lastModificationTime";

  /**
   * the url for the (markup of the) document
   */
  public static final String RELATIVE_URL =
      "projectdoc.doctype.common.relativeUrl";

  /**
   * the absolute url for the (markup of the) document
   */
  public static final String ABSOLUTE_URL =
      "projectdoc.doctype.common.absoluteUrl";

  /**
   * the tiny url for the document
   */
  public static final String TINY_URL = "projectdoc.doctype.common.tinyUrl";

  /**
   * the creator of the document
   */
  public static final String CREATOR = "projectdoc.doctype.common.creator";

  /**
   * the title of the confluence space
   */
  public static final String SPACE_TITLE =
      "projectdoc.doctype.common.space";

  /**
   * the key of the confluence space
   */
  public static final String SPACE_KEY = "projectdoc.doctype.common.spaceKey";

  /**
   * the key of the confluence space, followed by the title of the space
   */
  public static final String SPACE_KEY_WITH_TITLE =
      "projectdoc.doctype.common.spaceKeyWithTitle";

  /**
   * a link to the confluence space
   */
  public static final String SPACE_LINK =
      "projectdoc.doctype.common.spaceLink";

  /**
   * the internal page identifier of the confluence page
   */
  public static final String PAGE_ID = "projectdoc.doctype.common.pageId";

  /**
   * the title of the document
   */
  public static final String TITLE = "projectdoc.doctype.common.title";

  /**
   * the modification date
   */
  public static final String LAST_MODIFICATION_DATE =
      "projectdoc.doctype.common.lastModificationDate";

  /**
   * the modification date in ms format
   */
  public static final String LAST_MODIFICATION_DATE_MS =
      "projectdoc.doctype.common.lastModificationDateMs";

  /**
   * the modification date in normalized format
   */
  public static final String LAST_MODIFICATION_DATE_NORMALIZED =
      "projectdoc.doctype.common.lastModificationDateNormalized";

  /**
   * the last modifier
   */
  public static final String LAST_MODIFIER =
      "projectdoc.doctype.common.lastModifier";
  /**
   * the type of the wiki markup
   */
  public static final String WIKI_TYPE = "projectdoc.doctype.common.wikiType";

  /**
   * A description.
   */
  public static final String DESCRIPTION =
      "projectdoc.doctype.common.description";

  /**
   * Some notes on the document.
   */
  public static final String NOTES =
      "projectdoc.doctype.common.notes";

  /**
   * the identifier of the direct ancestor page
   */
  public static final String DIRECT_ANCESTOR_ID = "DirectAncestorId";

  /**
   * The name of the direct team reference.
   */
  public static final String TEAM = "projectdoc.doctype.common.team";

  /**
   * The id of a team.
   */
  public static final String TEAM_ID = "projectdoc.doctype.common.teamId";

  /**
   * The email of a team.
   */
  public static final String TEAM_EMAIL =
      "projectdoc.doctype.common.teamEmail";

  /**
   * An email address.
   */
  public static final String EMAIL =
      "projectdoc.doctype.common.email";

  /**
   * the title of the direct ancestor page
   */
  public static final String DIRECT_ANCESTOR_TITLE =
      "DirectAncestorTitle";

  /**
   * list of ancestor names
   */
  public static final String ANCESTOR_NAMES = "AncestorNames";

  /**
   * the level of the page in the hierarchy
   */
  public static final String ANCESTOR_LEVEL = "AncestorLevel";

  /**
   * list of ancestor identifiers
   */
  public static final String ANCESTOR_IDS = "AncestorIds";

  /**
   * list of document types of the ancestor pages
   */
  public static final String ANCESTOR_TYPE_NAMES =
      "AncestorTypeNames";

  /**
   * list of document type ids of the ancestor pages
   */
  public static final String ANCESTOR_TYPE_IDS =
      "AncestorTypeIds";

  /**
   * list of document types of the ancestor pages
   */
  public static final String ANCESTOR_TYPE_NAMES_SUFFIX =
      "AncestorTypeNames";

  /**
   * list of types that could be used as the first element of a document
   * property reference.
   */
  public static final String REFS = "DocumentPropertyRefs";

  /**
   * list of names used for references.
   */
  public static final String DOCUMENT_NAME_REFS =
      "projectdoc.documentNameRefs";

  /**
   * list of document titles that are transcluded in the document.
   */
  public static final String TRANSCLUDED_DOCUMENT_TITLES =
      "TranscludedDocumentTitles";

  /**
   * Key of a body property; it is listed in BODY_PROPERTIES and PLAIN_PROPERTIES.
   */
  public static final String AUTHORS_OF_QUOTES = "AuthorsOfQuotes";

  /**
   * the template processing directive for property values
   */
  public static final String METADATA_PROPERTY_VALUES =
      "projectdoc.doctype.common.metadata.propertyValues";

  /**
   * the template processing directive for document and doctype name references.
   */
  public static final String METADATA_DOCTYPE_NAME_REFS =
      "projectdoc.doctype.common.metadata.documentDoctypeNameReferences";

  /**
   * the template processing directive for property names
   */
  public static final String METADATA_PROPERTY_NAMES =
      "projectdoc.doctype.common.metadata.propertyNames";

  /**
   * the template processing directive for property control names
   */
  public static final String METADATA_PROPERTY_CONTROL_NAMES =
      "projectdoc.doctype.common.metadata.propertyControlNames";

  /**
   * the template processing directive for property control values
   */
  public static final String METADATA_PROPERTY_CONTROL_VALUES =
      "projectdoc.doctype.common.metadata.propertyControlValues";

  /**
   * the directive to find the names of properties that are defined in another
   * document.
   */
  public static final String METADATA_PROPERTY_NAME_REFERENCES =
      "projectdoc.doctype.common.metadata.propertyNameReferences";

  /**
   * the selection for the
   * {@link #METADATA_PROPERTY_NAME_REFERENCES property name references}
   * directive.
   */
  public static final String METADATA_PROPERTY_NAME_REFERENCES_SELECT =
      "projectdoc.doctype.common.metadata.propertyNameReferencesSelect";

  /**
   * the restriction for the
   * {@link #METADATA_PROPERTY_NAME_REFERENCES property name references}
   * directive.
   */
  public static final String METADATA_PROPERTY_NAME_REFERENCES_WHERE =
      "projectdoc.doctype.common.metadata.propertyNameReferencesWhere";

  /**
   * the ordering for the
   * {@link #METADATA_PROPERTY_NAME_REFERENCES property name references}
   * directive.
   */
  public static final String METADATA_PROPERTY_NAME_REFERENCES_SORT_BY =
      "projectdoc.doctype.common.metadata.propertyNameReferencesSortBy";

  /**
   * the display for the
   * {@link #METADATA_PROPERTY_NAME_REFERENCES property name references}
   * directive.
   */
  public static final String METADATA_PROPERTY_NAME_REFERENCES_DISPLAY =
      "projectdoc.doctype.common.metadata.propertyNameReferencesDisplay";

  /**
   * the template processing directive for referenced property values
   */
  public static final String METADATA_REFERENCED_PROPERTY_VALUES =
      "projectdoc.doctype.common.metadata.referencedPropertyValues";

  /**
   * the template processing directive for document parts
   */
  public static final String METADATA_DOCUMENT_PART_IDS =
      "projectdoc.doctype.common.metadata.documentPartIds";

  /**
   * the template processing directive for document part tags
   */
  public static final String METADATA_DOCUMENT_PART_TAGS =
      "projectdoc.doctype.common.metadata.documentPartTags";

  /**
   * the template processing directive for referenced document parts
   */
  public static final String METADATA_REFERENCED_DOCUMENT_PART_IDS =
      "projectdoc.doctype.common.metadata.referencedDocumentPartIds";

  /**
   * the template processing directive for referenced document parts in
   * transclusion wiki markup.
   */
  public static final String METADATA_REFERENCED_DOCUMENT_PART_IDS_TRANSCLUSION =
      "projectdoc.doctype.common.metadata.referencedDocumentPartIdsTransclusion";

  /**
   * the template processing directive for referenced document parts in anchor
   * wiki markup.
   */
  public static final String METADATA_REFERENCED_DOCUMENT_PART_IDS_ANCHOR =
      "projectdoc.doctype.common.metadata.referencedDocumentPartIdsAnchor";

  /**
   * the template processing directive for referenced document part tags
   */
  public static final String METADATA_REFERENCED_DOCUMENT_PART_TAGS =
      "projectdoc.doctype.common.metadata.referencedDocumentPartTags";

  /**
   * the template processing directive for referenced document part tags in
   * transclusion wiki markup.
   */
  public static final String METADATA_REFERENCED_DOCUMENT_PART_TAGS_TRANSCLUSION =
      "projectdoc.doctype.common.metadata.referencedDocumentPartTagsTransclusion";

  /**
   * The keys from here to METADATA_ANCHOR_LINKS are further template processing directives; all
   * except the two anchor-link keys are rejected by createRejectPropertyNames.
   */
  public static final String METADATA_REFERENCED_DOCUMENT_PART_TOKENS =
      "projectdoc.doctype.common.metadata.referencedDocumentPartTokens";

  public static final String METADATA_MACRO_PARAMETER_NAME_REFERENCES =
      "projectdoc.doctype.common.metadata.macroParameterNameReferences";


  public static final String METADATA_REMOTE_CONTROL_MACRO_PARAMETER_NAME_REFERENCES =
      "projectdoc.doctype.common.metadata.remoteControlMacroParameterNameReferences";

  public static final String METADATA_REMOTE_CONTROLS_VALUES =
      "projectdoc.doctype.common.metadata.remoteControlsValues";

  public static final String METADATA_CSS_CLASSES =
      "projectdoc.doctype.common.metadata.cssClasses";

  public static final String METADATA_MACRO_PARAMETER_NAMES =
      "projectdoc.doctype.common.metadata.macroParameterNames";

  public static final String METADATA_DYNAMIC_LINK_TITLES =
      "projectdoc.doctype.common.metadata.dynamicLinkTitles";

  public static final String METADATA_ANCHOR_LINK_DOCUMENTS =
      "projectdoc.doctype.common.metadata.anchorLinkDocuments";

  public static final String METADATA_ANCHOR_LINKS =
      "projectdoc.doctype.common.metadata.anchorLinks";

  /**
   * the language of the document
   */
  public static final String LOCALE =
      "projectdoc.doctype.common.locale";

  /**
   * appendix for a date in ms format
   */
  private static final String NAME_SUFFIX_IN_MS =
      "projectdoc.doctype.common.date.suffix.ms";

  /**
   * appendix for a date in plain format
   */
  private static final String NAME_SUFFIX_IN_PLAIN =
      "projectdoc.doctype.common.date.suffix.plain";

  /**
   * appendix for a date in normalized format
   */
  private static final String NAME_SUFFIX_IN_NORMALIZED =
      "projectdoc.doctype.common.date.suffix.normalized";

  /**
   * Plain name, not a message key, like the ancestor names above.
   */
  public static final String VERSION_HISTORY = "VersionHistory";

  /**
   * The version number of the page.
   */
  public static final String LATEST_VERSION_NUMBER = "projectdoc.doctype.common.version.number";
  /**
   * The version comment.
   */
  public static final String LATEST_VERSION_COMMENT = "projectdoc.doctype.common.version.comment";
  /**
   * The version comment, with comment.
   */
  public static final String LATEST_VERSION_COMMENT_WITH_COMMENT = "projectdoc.doctype.common.version.comment.withComment";
  /**
   * The version number of the page, with comment.
   */
  public static final String LATEST_VERSION_NUMBER_WITH_COMMENT = "projectdoc.doctype.common.version.number.withComment";

  /**
   * Keys of properties the system derives rather than the author writes; resolved per locale by
   * getArtificialPropertyNames. The set is mutable, so adding to it after a locale has been cached
   * leaves that cached locale stale.
   */
  public static final Set<String> ARTIFICIAL_PROPERTIES;

  /**
   * Keys of properties taken from the page body; the set is public and mutable.
   */
  public static final Set<String> BODY_PROPERTIES;

  /**
   * Keys tested raw by isPlainProperty; the argument must be a key such as
   * "projectdoc.doctype.common.title", not a localized name.
   */
  private static final Set<String> PLAIN_PROPERTIES;

  /**
   * Sole basis of equals and hashCode; must not be null, or those methods and isNamed throw.
   */
  private final String id;

  static
  {
    // The sets are filled in a static block and assigned only at the end, so the final field is
    // set exactly once.
    Set<String> props = new HashSet<String>();

    props.add(ANCESTOR_IDS);
    props.add(ANCESTOR_NAMES);
    props.add(ANCESTOR_TYPE_NAMES);
    props.add(AUTO_IDENTIFIER);
    props.add(CREATION_DATE);
    props.add(CREATION_TIME);
    props.add(CREATOR);
    // DIRECT_ANCESTOR_ID and DIRECT_ANCESTOR_TITLE are plain names, so i18n lookup may return them
    // unchanged.
    props.add(DIRECT_ANCESTOR_ID);
    props.add(DIRECT_ANCESTOR_TITLE);
    props.add(LAST_MODIFICATION_DATE);
    props.add(LAST_MODIFIER);
    props.add(LATEST_VERSION_COMMENT);
    props.add(LATEST_VERSION_COMMENT_WITH_COMMENT);
    props.add(LATEST_VERSION_NUMBER);
    props.add(LATEST_VERSION_NUMBER_WITH_COMMENT);
    props.add(PAGE_ID);
    props.add(TITLE);
    props.add(WIKI_TYPE);

    ARTIFICIAL_PROPERTIES = props;
  }

  static
  {
    // Body properties are also listed among the plain properties.
    Set<String> props = new HashSet<String>();

    props.add(AUTHORS_OF_QUOTES);
    props.add(TRANSCLUDED_DOCUMENT_TITLES);

    BODY_PROPERTIES = props;
  }

  static
  {
    // Overlaps heavily with ARTIFICIAL_PROPERTIES; AUTO_IDENTIFIER is artificial but not plain.
    Set<String> props = new HashSet<String>();

    props.add(ABSOLUTE_URL);
    props.add(ANCESTOR_IDS);
    props.add(ANCESTOR_NAMES);
    props.add(ANCESTOR_TYPE_NAMES);
    props.add(AUTHORS_OF_QUOTES);
    props.add(CREATION_DATE);
    props.add(CREATION_DATE_MS);
    props.add(CREATION_DATE_NORMALIZED);
    props.add(CREATION_TIME);
    props.add(CREATOR);
    props.add(CSS_STYLE_INFORMATION);
    props.add(DIRECT_ANCESTOR_ID);
    props.add(DIRECT_ANCESTOR_TITLE);
    props.add(INDEX_KEY);
    props.add(LAST_MODIFICATION_DATE);
    props.add(LAST_MODIFIER);
    props.add(LATEST_VERSION_COMMENT);
    props.add(LATEST_VERSION_COMMENT_WITH_COMMENT);
    props.add(LATEST_VERSION_NUMBER);
    props.add(LATEST_VERSION_NUMBER_WITH_COMMENT);
    props.add(PAGE_ID);
    props.add(REFS);
    props.add(RELATIVE_URL);
    props.add(SPACE_KEY);
    props.add(SPACE_LINK);
    props.add(SPACE_TITLE);
    props.add(TARGET_PRODUCTS);
    props.add(TARGET_VERSIONS);
    props.add(TINY_URL);
    props.add(TITLE);
    props.add(TRANSCLUDED_DOCUMENT_TITLES);
    props.add(WIKI_TYPE);

    PLAIN_PROPERTIES = props;
  }

  // ********************************************************* Instance members

  public static final Map<Locale, Set<String>> ARTIFICIAL_PROPERTY_NAMES_BY_LOCALE =
      Collections.synchronizedMap(new HashMap<Locale, Set<String>>());

  // ****************************************************************** Methods

  // ----------------------------------------- Constructors, initialize and main

  protected Doctype(String id)
  {
    this.id = id;
  }

  /**
   * Returns the identifier passed to the constructor, such as "quote".
   */
  public String getId()
  {
    return id;
  }

  /**
   * Exact, case-sensitive match against the id; a null argument returns false.
   */
  public boolean isNamed(String doctypeName)
  {
    return id.equals(doctypeName);
  }

  // ----------------------------------------------------- Get/is/has/set/add...

  public static Collection<String> getArtificialPropertyNames(Locale locale,
      I18NBean i18n)
  {
    // The check and the put are separate calls, so two threads may both build the set for a
    // locale; the last put wins, which is harmless because both build the same names. The returned
    // set is mutable and shared, so callers must not modify it.
    Set<String> names =
        ARTIFICIAL_PROPERTY_NAMES_BY_LOCALE.get(locale);
    if (names == null)
    {
      names = new HashSet<String>();

      for (final String key : ARTIFICIAL_PROPERTIES)
      {
        final String artificialProperty = i18n.getText(key);
        names.add(artificialProperty);
      }

      // The first caller's i18n decides the cached names for this locale; later calls ignore their
      // own i18n.
      ARTIFICIAL_PROPERTY_NAMES_BY_LOCALE.put(locale, names);
    }
    return names;
  }

  /**
   * Inserts a space before the suffix: "Creation Date" with suffix "ms" gives "Creation Date ms".
   */
  public static String createDateMsFormatPropertyName(String name,
      I18NBean i18n)
  {
    final String suffix = i18n.getText(NAME_SUFFIX_IN_MS);
    return name + ' ' + suffix;
  }

  /**
   * Unlike the ms variant, no space is inserted, so any separator must be part of the localized
   * suffix.
   */
  public static String createDatePlainFormatPropertyName(String name,
      I18NBean i18n)
  {
    final String suffix = i18n.getText(NAME_SUFFIX_IN_PLAIN);
    return name + suffix;
  }

  /**
   * The suffix used in the normalized version of the date.
   *
   * @param name
   *          the name of the property with the date.
   * @param i18n
   *          for localization.
   *
   * @return the name of the property for the normalized version of the date.
   */
  public static String createDateNormalizedFormatPropertyName(String name,
      I18NBean i18n)
  {
    // No separator is added; the localized suffix must carry its own.
    final String suffix = i18n.getText(NAME_SUFFIX_IN_NORMALIZED);
    return name + suffix;
  }

  /**
   * Consistent with equals, which also compares only the id.
   */
  @Override
  public int hashCode()
  {
    return id.hashCode();
  }

  @Override
  public boolean equals(Object object)
  {
    if (this == object)
    {
      return true;
    }
    if (object == null)
    {
      return false;
    }
    // An exact class match is required, so a subclass never equals its parent type even with the
    // same id.
    if (getClass() != object.getClass())
    {
      return false;
    }
    final Doctype other = (Doctype) object;
    return id.equals(other.id);
  }


  // --------------------------------------------------------- Business Methods

  public static String getParentPropertyName(I18NBean i18n, String doctype)
  {
    // For doctype "quote" the key is "projectdoc.doctype.quote.parent".
    final String key = "projectdoc.doctype." + doctype + ".parent";
    String propertyName = i18n.getText(key);
    // Relies on getText returning the key itself when no message exists; in that case the common
    // parent label is used instead.
    if (key.equals(propertyName))
    {
      propertyName = i18n.getText(PARENT);
    }
    return propertyName;
  }

  /**
   * Lookup of raw keys, not localized names.
   */
  public static boolean isPlainProperty(String propertyName)
  {
    return PLAIN_PROPERTIES.contains(propertyName);
  }


  /**
   * REFS is added unlocalized because it is a plain name; all the other entries are localized
   * directive names. A fresh set is built on every call.
   */
  public static Set<String> createRejectPropertyNames(I18NBean i18n)
  {
    final Set<String> set = new HashSet<String>();
    set.add(REFS);
    set.add(i18n.getText(Doctype.METADATA_PROPERTY_NAMES));
    set.add(i18n.getText(Doctype.METADATA_PROPERTY_VALUES));
    set.add(i18n.getText(Doctype.METADATA_PROPERTY_CONTROL_NAMES));
    set.add(i18n.getText(Doctype.METADATA_PROPERTY_CONTROL_VALUES));
    set.add(i18n.getText(Doctype.METADATA_PROPERTY_NAME_REFERENCES));
    set.add(i18n.getText(Doctype.METADATA_PROPERTY_NAME_REFERENCES_SELECT));
    set.add(i18n.getText(Doctype.METADATA_PROPERTY_NAME_REFERENCES_WHERE));
    set.add(i18n.getText(Doctype.METADATA_PROPERTY_NAME_REFERENCES_SORT_BY));
    set.add(i18n.getText(Doctype.METADATA_PROPERTY_NAME_REFERENCES_DISPLAY));
    set.add(i18n.getText(Doctype.METADATA_REFERENCED_PROPERTY_VALUES));
    set.add(i18n.getText(Doctype.METADATA_DOCUMENT_PART_IDS));
    set.add(i18n.getText(Doctype.METADATA_DOCUMENT_PART_TAGS));
    set.add(i18n.getText(Doctype.METADATA_REFERENCED_DOCUMENT_PART_IDS));
    set.add(i18n.getText(Doctype.METADATA_REFERENCED_DOCUMENT_PART_IDS_TRANSCLUSION));
    set.add(i18n.getText(Doctype.METADATA_REFERENCED_DOCUMENT_PART_IDS_ANCHOR));
    set.add(i18n.getText(Doctype.METADATA_REFERENCED_DOCUMENT_PART_TAGS));
    set.add(i18n.getText(Doctype.METADATA_REFERENCED_DOCUMENT_PART_TAGS_TRANSCLUSION));
    set.add(i18n.getText(Doctype.METADATA_REFERENCED_DOCUMENT_PART_TOKENS));
    set.add(i18n.getText(Doctype.METADATA_MACRO_PARAMETER_NAME_REFERENCES));
    set.add(i18n.getText(Doctype.METADATA_REMOTE_CONTROL_MACRO_PARAMETER_NAME_REFERENCES));
    set.add(i18n.getText(Doctype.METADATA_REMOTE_CONTROLS_VALUES));
    set.add(i18n.getText(Doctype.METADATA_CSS_CLASSES));
    set.add(i18n.getText(Doctype.METADATA_MACRO_PARAMETER_NAMES));
    set.add(i18n.getText(Doctype.METADATA_DYNAMIC_LINK_TITLES));
    set.add(i18n.getText(Doctype.METADATA_DOCTYPE_NAME_REFS));

    return set;
  }
}
