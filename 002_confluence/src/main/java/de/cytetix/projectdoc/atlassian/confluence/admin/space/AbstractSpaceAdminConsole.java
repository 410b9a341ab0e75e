/*
 * Holds what every space admin console shares: the Confluence space, the user's projectdoc space
 * and the user, plus three sets of property names that must not be offered as space properties.
 * The constructor builds these sets once, from the user's localized texts. The selectability
 * checks are nested: a name can be selected for a delegate space only if it is a space property,
 * and for a user space only if it also passes the delegate check. Template references that start
 * with a section sign are resolved to the normalized original value of the matching space
 * property. Property values are looked up through getPropertyAsString and getUnresolvedProperty,
 * which this class calls but does not define.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.api.doctypes.Doctype;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.query.PageConfluenceDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.Materializers;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for console objects related to spaces.
 */
abstract class AbstractSpaceAdminConsole implements SpaceAdminConsole {
  // ********************************* Fields *********************************

  /**
   * The Confluence space to administrate.
   */
  protected final @Nullable Space space;

  /**
   * ProjectDoc information for the user space.
   */
  protected final @Nullable ProjectdocSpace userSpace;

  /**
   * The user whose I18NBean localizes the excluded property names; getUser returns it. The
   * constructor calls createI18n on it, so a null user fails with a NullPointerException.
   */
  protected final ProjectdocUser user;

  /**
   * The names of properties that are not space properties.
   */
  private final Set<String> nonSpaceProperties;

  /**
   * The names of properties that are not selectable for a delegate space.
   */
  private final Set<String> nonDelegationSpaceProperties;

  /**
   * The names of properties that are not selectable for a user space.
   */
  private final Set<String> nonUserSpaceProperties;

  // --------------------------- CONSTRUCTORS ---------------------------

  AbstractSpaceAdminConsole(@Nullable final Space space,
      @Nullable final ProjectdocSpace userSpace, final ProjectdocUser user) {
    this.space = space;
    this.userSpace = userSpace;
    this.user = user;

    // All three sets are built from this one I18NBean, so every localized name is in the user's
    // language. A property name spelled in another language is not found in the sets and therefore
    // counts as a space property.
    final I18NBean i18n = user.createI18n();

    this.nonSpaceProperties = initNonSpaceProperties(i18n);
    this.nonDelegationSpaceProperties = initNonDelegated(i18n);
    this.nonUserSpaceProperties = initNonUser(i18n);
  }

  // ****************************** Initializer ******************************

  private Set<String> initNonSpaceProperties(final I18NBean i18n) {
    // Literal names are added as they are, whatever the locale; every other name comes from a text
    // key translated by the I18NBean.
    final Set<String> names = new HashSet<String>();

    names.add("DocumentPropertyRefs");
    names.add("TranscludedDocumentTitles");

    // The date helper adds the date name and three variants that Doctype derives from it
    // (milliseconds, plain and normalized). The two key-based names added next are kept as well,
    // so both spellings are excluded.
    addPropertyDate(i18n, names,
        "projectdoc.doctype.common.creationDate");
    names.add(i18n.getText("projectdoc.doctype.common.creationDateMs"));
    names.add(i18n
        .getText("projectdoc.doctype.common.creationDateNormalized"));

    // Adds the localized name together with its normalized and text variants, as built by
    // PropertyName.
    addPropertyWithNormAndText(i18n, names,
        "projectdoc.doctype.common.creationTime");
    addPropertyWithNormAndText(i18n, names,
        "projectdoc.doctype.common.creator");
    names.add(i18n.getText("projectdoc.doctype.common.doctype"));

    addPropertyDate(i18n, names,
        "projectdoc.doctype.common.lastModificationDate");
    names.add(i18n
        .getText("projectdoc.doctype.common.lastModificationDateMs"));
    names
        .add(i18n.getText("projectdoc.doctype.common.lastModificationDateNormalized"));

    addPropertyWithNormAndText(i18n, names,
        "projectdoc.doctype.common.lastModifier");
    addPropertyWithNormAndText(i18n, names,
        "projectdoc.doctype.common.lastModificationTime");

    names.add(i18n.getText("projectdoc.doctype.common.parent"));

    names.add(i18n.getText("projectdoc.doctype.common.metadata.cssClasses"));

    names
        .add(i18n.getText("projectdoc.doctype.common.metadata.propertyNames"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.metadata.propertyValues"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.metadata.documentDoctypeNameReferences"));
    names.add(i18n
        .getText("projectdoc.doctype.common.metadata.documentPartIds"));
    names.add(i18n
        .getText("projectdoc.doctype.common.metadata.documentPartTags"));
    names.add(i18n
        .getText("projectdoc.doctype.common.metadata.dynamicLinkTitles"));
    names.add(i18n
        .getText("projectdoc.doctype.common.metadata.macroParameterNames"));
    names.add(i18n
        .getText("projectdoc.doctype.common.metadata.propertyControlNames"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.metadata.propertyControlValues"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.metadata.referencedPropertyValues"));
    names.add(i18n
        .getText("projectdoc.doctype.common.metadata.remoteControlsValues"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.metadata.macroParameterNameReferences"));
    names.add(i18n
        .getText("projectdoc.doctype.common.metadata.propertyNameReferences"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.metadata.propertyNameReferencesSelect"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.metadata.propertyNameReferencesWhere"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.metadata.propertyNameReferencesSortBy"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.metadata.propertyNameReferencesDisplay"));
    names.add(i18n
        .getText("projectdoc.doctype.common.metadata.referencedDocumentPartIds"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.metadata.referencedDocumentPartIdsTransclusion"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.metadata.referencedDocumentPartIdsAnchor"));
    names.add(i18n
        .getText("projectdoc.doctype.common.metadata.referencedDocumentPartTags"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.metadata.referencedDocumentPartTagsTransclusion"));

    names.add(i18n
        .getText("projectdoc.doctype.common.metadata.referencedDocumentPartTokens"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.metadata.remoteControlMacroParameterNameReferences"));

    names.add(i18n
        .getText("projectdoc.doctype.common.metadata.referencedDocumentPartTagsTransclusion"));
    names.add(i18n
        .getText("projectdoc.doctype.common.metadata.referencedDocumentPartTagsTransclusion"));
    names.add(i18n
        .getText("projectdoc.doctype.common.metadata.referencedDocumentPartTagsTransclusion"));

    // Excludes the localized names of the is-a, is-of and in-context relations.
    names.add(i18n.getText("projectdoc.doctype.common.is-a"));
    names.add(i18n.getText("projectdoc.doctype.common.is-of"));
    names.add(i18n.getText("projectdoc.doctype.common.in-context"));

    // The ancestor names are literals and are not translated, so they are excluded in every
    // locale.
    names.add("DirectAncestorId");
    names.add("DirectAncestorTitle");
    names.add("AncestorLevel");
    names.add("AncestorTypeNames");
    names.add("AncestorIds");
    names.add("AncestorNames");
    names.add("AncestorTypeIds");

    names.add("AuthorsOfQuotes");

    names.add(i18n.getText("projectdoc.doctype.common.version.comment.withComment"));
    names.add(i18n.getText("projectdoc.doctype.common.version.comment"));
    names.add(i18n.getText("projectdoc.doctype.common.version.number.withComment"));
    names.add(i18n.getText("projectdoc.doctype.common.version.number"));
    // This overload takes a name rather than a text key, so the normalized and text variants are
    // built from the literal "VersionHistory".
    addPropertyWithNormAndText(names, "VersionHistory");

    // Excludes the names of the properties that describe the delegate document: its name, doctype,
    // context, is-a, page link and page reference.
    names.add(i18n.getText("projectdoc.doctype.common.delegateDocument.name"));
    names.add(i18n
        .getText("projectdoc.doctype.common.delegateDocumentDoctype.name"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.delegateDocumentInContext.name"));
    names.add(i18n.getText("projectdoc.doctype.common.delegateDocumentIsA.name"));
    names.add(i18n
        .getText("projectdoc.doctype.common.delegateDocument.pageLink"));
    names
        .add(i18n
            .getText("projectdoc.doctype.common.delegateDocument.pageRef"));

    addPropertyWithNormAndText(i18n, names,
        "projectdoc.doctype.common.doctype.homepage.link");

    // A HashSet ignores a name that is added again, so a name that several keys produce is stored
    // once.
    return names;
  }

  private Set<String> initNonDelegated(final I18NBean i18n) {
    // Builds the names that cannot be selected for a delegate space. They identify the page and
    // where it lives: URLs, page id, space key, space, title and wiki type.
    final Set<String> names = new HashSet<String>();

    addPropertyWithNormAndText(i18n, names,
        "projectdoc.doctype.common.absoluteUrl");
    names.add(i18n.getText("projectdoc.doctype.common.pageId"));
    addPropertyWithNormAndText(i18n, names,
        "projectdoc.doctype.common.relativeUrl");
    names.add(i18n.getText("projectdoc.doctype.common.spaceKey"));
    addPropertyWithNormAndText(i18n, names,
        "projectdoc.doctype.common.spaceLink");
    names.add(i18n.getText("projectdoc.doctype.common.space"));
    addPropertyWithNormAndText(i18n, names, "projectdoc.doctype.common.tinyUrl");
    names.add(i18n.getText("projectdoc.doctype.common.title"));
    names.add(i18n.getText("projectdoc.doctype.common.wikiType"));

    return names;
  }

  private Set<String> initNonUser(final I18NBean i18n) {
    final Set<String> names = new HashSet<String>();

    // These settings names are literals that are not localized. They are excluded only for user
    // spaces, so a name such as "delegate-space" can still be selected for a delegate space.
    names.addAll(Arrays.asList("delegate-space",
        "documentation-json-uri", "search-space",
        "use-delegate-space-as-search-space",
        "use-default-space",
        "space-properties-extension",
        "space-properties-extension-doctypes",
        "space-properties-extension-pattern"));

    // Excludes the localized names of the descriptive document properties, such as name,
    // identifier, tags and sort key, for user spaces.
    names.add(i18n.getText("projectdoc.doctype.common.aspects"));
    names.add(i18n.getText("projectdoc.doctype.common.continuationOf"));
    names.add(i18n.getText("projectdoc.doctype.common.docsubtype"));
    names.add(i18n.getText("projectdoc.doctype.common.flags"));
    names.add(i18n.getText("projectdoc.doctype.common.idPrefix"));
    names.add(i18n.getText("projectdoc.doctype.common.identifier"));
    names.add(i18n.getText("projectdoc.doctype.common.indexKey"));
    names.add(i18n.getText("projectdoc.doctype.common.iteration"));
    names.add(i18n.getText("projectdoc.doctype.common.name"));
    names.add(i18n.getText("projectdoc.doctype.common.reference"));
    names.add(i18n.getText("projectdoc.doctype.common.shortDescription"));
    names.add(i18n.getText("projectdoc.doctype.common.sortKey"));
    names.add(i18n.getText("projectdoc.doctype.common.shortName"));
    names.add(i18n.getText("projectdoc.doctype.common.tags"));

    return names;
  }


  /**
   * Adds four entries for each date. If the key translates to a name D, the set gains D and the
   * milliseconds, plain and normalized names that Doctype derives from D and the I18NBean.
   */
  private void addPropertyDate(final I18NBean i18n,
      final Set<String> propertyNames, final String datePropertyKey) {
    final String dateName = i18n.getText(datePropertyKey);
    propertyNames.add(dateName);
    propertyNames.add(Doctype.createDateMsFormatPropertyName(dateName, i18n));
    propertyNames
        .add(Doctype.createDatePlainFormatPropertyName(dateName, i18n));
    propertyNames.add(Doctype.createDateNormalizedFormatPropertyName(dateName,
        i18n));
  }

  /**
   * Translates the key first, then hands the name to the overload below. The result is three
   * entries: the name, its normalized form and its text form.
   */
  private static void addPropertyWithNormAndText(final I18NBean i18n,
      final Set<String> propertyNames, final String propertyKey) {
    final String propertyName = i18n.getText(propertyKey);
    addPropertyWithNormAndText(propertyNames, propertyName);
  }

  /**
   * The parameter is called urlPropertyName, but the method is used for any property name,
   * including creator and VersionHistory.
   */
  private static void addPropertyWithNormAndText(
      final Set<String> propertyNames, final String urlPropertyName) {
    propertyNames.add(urlPropertyName);
    propertyNames.add(PropertyName.createNormalizedPropertyName(urlPropertyName));
    propertyNames.add(PropertyName.createTextPropertyName(urlPropertyName));
  }

  // ****************************** Inquiry ******************************

  @Override
  public @Nullable ProjectdocSpace getUserSpace() {
    return userSpace;
  }

  @Override
  public ProjectdocUser getUser() {
    return user;
  }


  @Override
  public ConversionContext createSpaceConversionContext() {
    // If there is no space, or the space has no home page, the method skips the home-page context
    // and uses the context built by CopyConversionContextHelper.createFrom().
    if (space != null) {
      final Page page = space.getHomePage();
      if (page != null) {
        final ConfluenceDocument document = new PageConfluenceDocument(page);
        return document.createContext();
      }
    }

    return CopyConversionContextHelper.createFrom();
  }

  @Override
  public String calcCssClass(final Map<String, String> parameters,
      final String cssClassParam, final String cssClassSpace,
      final String defaultCssClassValue) {
    // "default" is passed as the fallback. Any result equal to "default", including that fallback,
    // makes the method read the space property named cssClassSpace, with defaultCssClassValue as
    // that property's own fallback. A parameter value such as "wide" is returned directly.
    final String paramValue = MacroUtils.getParameterAsCss(parameters,
        cssClassParam, "default");
    if (!"default".equals(paramValue)) {
      return paramValue;
    } else {
      return getPropertyAsString(cssClassSpace, defaultCssClassValue);
    }
  }

  @Override
  public boolean doesPropertyMatch(final String name,
      final String expectedValue) {
    // Objects.equals treats two nulls as equal, so a null expectedValue matches when
    // getPropertyAsString returns null.
    final String propertyValue = getPropertyAsString(name);
    return Objects.equals(propertyValue, expectedValue);
  }

  @Override
  public boolean isSpaceProperty(final String name) {
    // Works as an exclusion list: any name that is not in nonSpaceProperties counts as a space
    // property, including names that are unknown.
    return !nonSpaceProperties.contains(name);
  }

  @Override
  public boolean isSpaceProperty(final DocumentProperty property) {
    // Both tests must pass: the name must not be excluded, and the property must allow itself to
    // be used as a space property.
    return isSpaceProperty(property.getName())
        && property.isAllowedAsSpaceProperty();
  }

  @Override
  public boolean isDelegateSpaceSelectable(final String name) {
    // Delegation is checked on top of the space-property test. A name in nonSpaceProperties is
    // therefore never selectable, even if it is not in nonDelegationSpaceProperties.
    return isSpaceProperty(name) && !nonDelegationSpaceProperties.contains(name);
  }

  @Override
  public boolean isUserSpaceSelectable(final String name) {
    // Example: the localized title fails the delegate check and so also fails this one.
    // "delegate-space" passes the delegate check but is in nonUserSpaceProperties, so it returns
    // false here.
    return isDelegateSpaceSelectable(name) && !nonUserSpaceProperties.contains(name);
  }

  @Override
  public String resolveTemplateReference(final String input) {
    // Null, empty and whitespace-only input is returned unchanged, so a null input gives null
    // rather than an exception.
    if (StringUtils.isBlank(input)) {
      return input;
    }

    // When the input is not a resolvable reference, the input is returned untouched. This differs
    // from resolveTemplateReferenceOrEncode, which cleans it first.
    final String value = resolveTemplateReferenceInternal(input);
    if (value != null) {
      return value;
    }

    return input;
  }

  @Override
  public String resolveTemplateReferenceOrEncode(final String input) {
    // Blank input, null included, is returned unchanged, just as in resolveTemplateReference.
    if (StringUtils.isBlank(input)) {
      return input;
    }

    final String value = resolveTemplateReferenceInternal(input);
    if (value != null) {
      return value;
    }

    // An input that does not resolve is HTML-cleaned by EncodingUtils and then normalized in the
    // same way as a resolved value.
    return normalize(EncodingUtils.htmlClean(input));
  }

  private @Nullable String resolveTemplateReferenceInternal(String input) {
    // The reference is read from the trimmed input, so spaces around it are allowed. Example: "
    // §owner " gives the key "owner". A lone "§" is too short to count as a reference.
    final String trimmed = input.trim();
    // a leading section sign references a space property by name
    if (trimmed.length() > 1
        && '\u00a7' == trimmed
            .charAt(0)) {
      final String key = trimmed.substring(1);
      // Returns null if no space property has this key or if it carries no DocumentProperty; both
      // callers then fall back to their own handling of the input.
      final SpaceProperty spaceProperty = getUnresolvedProperty(key);
      if (spaceProperty != null) {
        final DocumentProperty property = spaceProperty.getProperty();
        if (property != null) {
          // The original value is used rather than a rendered one, and it is normalized before it
          // is returned.
          final String value = property.getOriginalValue();
          final String normalizedDeepLinks = normalize(value);
          return normalizedDeepLinks;
        }
      }
    }
    return null;
  }

  private static String normalize(String value) {
    // Normalization by the materializer may escape arrows; turning "-&gt;" back into "->" keeps
    // arrow notation readable in the result.
    return StringUtils.replace(
        Materializers.normalizeMaterializer(value), "-&gt;",
        "->");
  }

  // ****************************** Object ******************************

  @Override
  public String toString() {
    // The space key identifies the console in log output. Without a space, the runtime class name
    // is shown instead.
    if (space != null) {
      return "Space: " + space.getKey();
    }

    return "No space defined for console: " + getClass().getName();
  }

}
