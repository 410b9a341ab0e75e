/*
 * Reads per-doctype auto-increment patterns from space properties and parses them into
 * IncrementSpecification objects. It then reads, overrides or advances the sequence value stored
 * as a content property on a parent page. A non-blank space property derived from the child's
 * doctype turns auto IDs on for that doctype. The specification then picks a
 * DoctypesIncrementSpecification by the parent's doctype, and that rule's parent property name
 * gives the content property key. readCurrent, overrideCurrent and updateSequence each follow this
 * lookup chain and differ only in whether the ProjectdocAccessContext fetches, writes or updates
 * the value.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space.constants;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.DoctypesIncrementSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.IncrementFunction;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.IncrementIdParser;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.IncrementSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.adjust.inc.spec.ProjectdocAccessContext;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support for automatically incremented identifiers of projectdoc documents.
 */
public class AutoIncrementSupport implements IncrementIdSupport {
  // ********************************* Fields *********************************

  // --- business -------------------------------------

  private final SpaceAdminConsole spaceConsole;

  private final I18NBean i18n;

  /**
   * Is null when the two-argument create is used, so readCurrent, overrideCurrent and
   * updateSequence need the three-argument factory once a specification and doctype rule match.
   */
  private final ProjectdocAccessContext accessContext;

  /**
   * Parses pattern strings into specifications, splitting them with the delimiter given at
   * construction.
   */
  private final IncrementSpecification.Factory factory;

  // --- construction ---------------------------------

  private AutoIncrementSupport(final SpaceAdminConsole spaceConsole,
      final I18NBean i18n, final ProjectdocAccessContext accessContext,
      final String delimiter) {
    this.spaceConsole = spaceConsole;
    this.i18n = i18n;
    this.accessContext = accessContext;

    // The factories are chained: the function factory feeds the doctypes factory, which gets the
    // localized ID prefix, and that in turn feeds the specification factory, which gets the
    // localized doctype name.
    final IncrementFunction.Factory functionFactory =
        new IncrementFunction.Factory();
    final DoctypesIncrementSpecification.Factory doctypesFactory =
        new DoctypesIncrementSpecification.Factory(
            i18n.getText("projectdoc.doctype.common.idPrefix"),
            functionFactory, accessContext);
    final String doctypeName = i18n.getText("projectdoc.doctype.common.doctype");
    factory = new IncrementSpecification.Factory(doctypeName, doctypesFactory,
        delimiter);
  }

  public static AutoIncrementSupport create(
      final SpaceAdminConsole spaceConsole, final I18NBean i18n,
      final ProjectdocAccessContext accessContext) {
    // A single space separates the tokens of a pattern string; both create methods use the same
    // delimiter.
    final String delimiter = " ";

    return new AutoIncrementSupport(spaceConsole, i18n, accessContext,
        delimiter);
  }

  public static IncrementIdSupport create(final SpaceAdminConsole spaceConsole,
      final I18NBean i18n) {
    final String delimiter = " ";

    return new AutoIncrementSupport(spaceConsole, i18n, null, delimiter);
  }

  // ********************************* Methods ********************************

  public static String createSpacePropertyName(final String doctypeId) {
    // For example, the doctype ID "story" gives "projectdoc.doctype.story.auto-id-pattern".
    final String spacePropertyName =
        "projectdoc.doctype." + doctypeId + ".auto-id-pattern";
    return spacePropertyName;
  }

  public static String createContentPropertyName(final String identifier) {
    // For example, the identifier "seq" gives "projectdoc.page.sequence.autoId.seq", and that
    // property is stored on the parent page.
    final String contentPropertyName =
        "projectdoc.page.sequence.autoId." + identifier;
    return contentPropertyName;
  }

  /**
   * Returns null when the space property is missing or blank; otherwise it returns whatever the
   * factory parses from it.
   */
  @CheckForNull
  public IncrementSpecification fromStringForDoctype(final String doctype) {
    final String key = createSpacePropertyName(doctype);
    final String specification = spaceConsole.getPropertyAsString(key);

    if (StringUtils.isNotBlank(specification)) {
      return factory.fromString(specification);
    }

    return null;
  }

  /**
   * Parses the given string directly, without reading any space property.
   */
  public IncrementSpecification fromString(
      final String incrementSpecificationString) {
    return factory.fromString(incrementSpecificationString);
  }

  @Override
  public IncrementIdParser createIncrementIdParser() {
    return factory.createIncrementIdParser();
  }

  @Override
  public String parsePrefix(final String propertyValue) {
    // Builds a fresh parser on every call and returns its prefix for the value.
    return createIncrementIdParser().parsePrefix(propertyValue);
  }

  @Override
  public boolean isActivatedFor(final String doctype) {
    // Uses the same check as fromStringForDoctype but does not parse, so a malformed but non-blank
    // pattern still counts as activated.
    final String key = createSpacePropertyName(doctype);
    final String specification = spaceConsole.getPropertyAsString(key);

    return StringUtils.isNotBlank(specification);
  }

  /**
   * Holds the result of one readCurrent lookup. The specification, the doctype rule and the
   * sequence fields stay null when no pattern or no rule for the parent's doctype exists, so
   * callers check getSpecification and getDoctypesSpec before reading the sequence fields.
   */
  public static class AutoIdBundle {
    private IncrementSpecification specification;

    private DoctypesIncrementSpecification doctypesSpec;

    private final long parentId;

    private final long pageId;

    private final String doctype;

    private String sequenceId;

    private String propertyName;

    private String sequenceValue;

    private AutoIdBundle(final long parentId, final long pageId,
        final String doctype) {
      this.parentId = parentId;
      this.pageId = pageId;
      this.doctype = doctype;
    }

    public IncrementSpecification getSpecification() {
      return specification;
    }

    public DoctypesIncrementSpecification getDoctypesSpec() {
      return doctypesSpec;
    }

    public long getParentId() {
      return parentId;
    }

    public long getPageId() {
      return pageId;
    }

    public String getDoctype() {
      return doctype;
    }

    public String getSequenceId() {
      return sequenceId;
    }

    public String getPropertyName() {
      return propertyName;
    }

    public String getSequenceValue() {
      return sequenceValue;
    }
  }

  public AutoIdBundle readCurrent(
      final PropertiesDocument parentPropertiesDocument,
      final PropertiesDocument propertiesDocument) {
    // The space property key is built from the doctype, so a blank doctype stops the method with
    // an exception instead of returning an empty bundle.
    final String doctype = propertiesDocument.getDoctype();
    if (StringUtils.isBlank(doctype)) {
      throw new IllegalStateException(
          "Doctype cannot be derived for document with ID "
              + propertiesDocument.getDocumentId() + '.');
    }
    // The bundle is created before the lookup, so a document without a pattern still gets one that
    // carries its IDs and doctype.
    final AutoIdBundle bundle =
        new AutoIdBundle(parentPropertiesDocument.getDocumentId(),
            propertiesDocument.getDocumentId(), doctype);
    final IncrementSpecification specification = fromStringForDoctype(doctype);
    if (specification != null) {
      bundle.specification = specification;

      // The parent's doctype, not the child's, selects which rule and counter apply.
      final String parentDoctype = parentPropertiesDocument.getDoctype();
      final DoctypesIncrementSpecification doctypesSpec =
          specification.selectDoctypeSpec(parentDoctype);
      if (doctypesSpec != null) {
        bundle.doctypesSpec = doctypesSpec;

        final String sequenceId = doctypesSpec.getParentPropertyName();
        bundle.sequenceId = sequenceId;
        final String key = createContentPropertyName(sequenceId);
        bundle.propertyName = key;

        // The counter is read from the parent document, so every child under the same parent and
        // rule shares one value.
        bundle.sequenceValue =
            accessContext.fetchContentProperty(parentPropertiesDocument, key);
      }
    }
    return bundle;
  }

  /**
   * Follows the same lookup as readCurrent but writes the given value to the parent page; it
   * silently does nothing when no pattern or rule matches.
   */
  public void overrideCurrent(
      final PropertiesDocument parentPropertiesDocument,
      final PropertiesDocument propertiesDocument, final String value) {
    final String doctype = propertiesDocument.getDoctype();

    final IncrementSpecification specification = fromStringForDoctype(doctype);
    if (specification != null) {
      final String parentDoctype = parentPropertiesDocument.getDoctype();
      final DoctypesIncrementSpecification doctypesSpec =
          specification.selectDoctypeSpec(parentDoctype);
      if (doctypesSpec != null) {
        final String sequenceId = doctypesSpec.getParentPropertyName();
        final String key = createContentPropertyName(sequenceId);
        final Page parentPage = parentPropertiesDocument.getPage();
        accessContext.writeContentProperty(parentPage, key, value);
      }
    }
  }

  private static final Logger LOG =
      LoggerFactory.getLogger(AutoIncrementSupport.class);

  /**
   * Advances the parent's counter for the document. A missing pattern, a missing parent or a
   * missing rule for the parent's doctype each end in a debug log without any update.
   */
  public void updateSequence(
      @Nullable final PropertiesDocument parentProjectdocDocument,
      final ProjectdocDocument projectdocDocument) {
    final String doctype = projectdocDocument.getDoctype();

    // The level checks keep the log strings from being built when that level is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Updating sequence for document "
          + projectdocDocument.getConfluenceDocumentId() + " (" + doctype
          + ")");
    }

    final IncrementSpecification specification = fromStringForDoctype(doctype);
    if (specification != null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace("Increment specification found for document "
            + projectdocDocument.getConfluenceDocumentId() + " (" + doctype
            + "): " + specification);
      }

      if (parentProjectdocDocument != null) {
        final String parentDoctype = parentProjectdocDocument.getDoctype();
        final DoctypesIncrementSpecification doctypesSpec =
            specification.selectDoctypeSpec(parentDoctype);
        if (doctypesSpec != null) {
          if (LOG.isTraceEnabled()) {
            LOG.trace("Doctypes increment specification found for document "
                + projectdocDocument.getConfluenceDocumentId() + " (" + doctype
                + "): " + doctypesSpec);
          }

          final String sequenceId = doctypesSpec.getParentPropertyName();
          final String key = createContentPropertyName(sequenceId);

          if (LOG.isDebugEnabled()) {
            LOG.debug("Updating content property sequence '" + sequenceId
                + "' for key '" + key + "' ...");
          }
          final Page parentPage = parentProjectdocDocument.getPage();
          // The rule's comparator is passed to the access context, which performs the update on
          // the parent page under the derived key.
          accessContext.updateSequence(parentPage, projectdocDocument, key,
              doctypesSpec.comparator());

          if (LOG.isDebugEnabled()) {
            LOG.debug("Content property sequence '" + sequenceId
                + "' for key '" + key + "' successfully updated!");
          }
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Specification provides no increment for doctype "
                + doctype + " (" + projectdocDocument.getConfluenceDocumentId()
                + ")");
          }
        }
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("No parent document found for specification to increment "
              + "for doctype " + doctype + " ("
              + projectdocDocument.getConfluenceDocumentId() + ")");
        }
      }
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No increment specification defined for doctype " + doctype
            + " (" + projectdocDocument.getConfluenceDocumentId() + ")");
      }
    }
  }
}
