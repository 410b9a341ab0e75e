/*
 * Renders a list of named documents for a macro. The names come from the "names" parameter, or
 * else the macro body, plus whatever a subclass adds. Each name is resolved to a document and
 * shown as a link or a templated fragment; a name without a document is shown as plain text or a
 * create button. licensedExecute works out the spaces, doctype and names, then fetches documents
 * either through name references or through a where/select query, and passes them to
 * createContent. createContent chooses between a single link, a comma-separated list and an HTML
 * list, calling createLink for each name or document. When no names are given, the DefaultsTo mode
 * decides whether to list all matching documents, render an ancestor's value through
 * AncestorPropertyFinder, or render nothing.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.display;

import com.atlassian.confluence.content.render.image.ImageDimensions;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.macro.DefaultImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.space.ProjectdocSpaces;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminConsole;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.AdministrationMode;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.CopyConversionContextHelper;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.constants.TransclusionMode;
import de.cytetix.projectdoc.atlassian.confluence.doctypes.templates.ProjectdocDoctypeService;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.DocumentWithProperties;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRendererHelper;
import de.cytetix.projectdoc.atlassian.confluence.document.ProjectdocPropertiesDocumentFacade;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.document.TemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macros.create.BlueprintRenderResult;
import de.cytetix.projectdoc.atlassian.confluence.macros.create.CreateButtonTxService;
import de.cytetix.projectdoc.atlassian.confluence.macros.create.RenderTemplateButtonHelper;
import de.cytetix.projectdoc.atlassian.confluence.macros.document.AbbrevMode;
import de.cytetix.projectdoc.atlassian.confluence.query.AbstractDocumentListMacro;
import de.cytetix.projectdoc.atlassian.confluence.query.NoSuchLabelException;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.document.RenderingPropertiesDocument;
import de.cytetix.projectdoc.atlassian.confluence.tools.expressions.property.PropertyExpressionBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.health.UnknownNamesHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.CoreMacroServices;
import de.cytetix.projectdoc.atlassian.confluence.tools.macro.ProjectdocConversionContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRef;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefQuery;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.ProjectdocPageHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.phantom.ReferenceUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.RenderTemplate;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.RenderingTemplatePropertiesAdapter;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.TemplateParseException;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplateProperties;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.SelectedPropertyPath;
import de.cytetix.projectdoc.atlassian.confluence.tools.property.StatefulDocumentPropertyFetcher;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Constraints;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Query;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.QueryBuilder;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Select;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceKeysSpecification;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.PropertyPathRecursionException;
import de.cytetix.projectdoc.atlassian.confluence.util.EncodingUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.MacroUtils;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The parent class of macros that display a name list.
 */
public abstract class AbstractNameListMacro extends AbstractDocumentListMacro {
  // ********************************* Fields *********************************

  /**
   * The path to the image of the macro.
   */
  private static final String IMAGE_PATH =
      "/plugins/servlet/projectdoc/dynamicImageServlet.png";

  /**
   * Logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractNameListMacro.class);

  /**
   * The name of the macro parameter to declare a number of document names to
   * get properties of.
   */
  public static final String PARAM_NAMES = "names";

  /**
   * The name of the macro parameter to control list rendering.
   */
  private static final String PARAM_LIST_COMMA_SEPARATED =
      "render-list-as-comma-separated-values";

  /**
   * The key of the context property to override the render list as comma
   * separated value mode.
   */
  public static final String KEY_LIST_COMMA_SEPARATED =
      "de.cytetix.projectdoc.render-list-as-comma-separated-values";

  /**
   * The name of the macro parameter to declare which property to print the
   * values for.
   */
  private static final String PARAM_PROPERTY_NAME = "property";

  /**
   * The name of the macro parameter to declare a custom template for displaying.
   * The template is used for each document matching the criteria. The
   * placeholders are properties with their values.
   */
  private static final String PARAM_PROPERTIES_DISPLAY_TEMPLATE_NAME =
      "properties-display-template";

  /**
   * The name of the macro parameter to restrict to one value.
   */
  private static final String PARAM_RESTRICT_1_VALUE = "property-restrict-one-value";

  /**
   * The name of the macro parameter to restrict the names to the value range.
   */
  private static final String PARAM_RESTRICT_VALUE_RANGE =
      "property-restrict-value-range";

  /**
   * The name of the macro parameter containing the value of the CSS class name
   * attribute of the list.
   */
  private static final String PARAM_CSS = "css";

  /**
   * Name of the optional parameter defining the label of the link.
   */
  private static final String PARAM_LABEL = "label";

  /**
   * The attribute name of the {@code span} tag to provide the name of the document.
   */
  public static final String DATA_PROJECTDOC_NAME = "data-projectdoc-name";

  /**
   * The name of the configuration key in the space administration.
   */
  public static final String SK_PROJECTDOC_ALLOW_DOCUMENT_CREATION_NAME_LIST =
      "projectdoc.allowDocumentCreation.nameList";

  /**
   * The name of the macro parameter to suppress link creation.
   */
  private static final String PARAM_NO_CREATE_LINKS = "no-create-links";

  /**
   * The system property key to deactivate the document creation.
   */
  public static final String PD_DEACTIVATE_DOCUMENT_CREATION_NAME_LIST =
      "de.cytetix.projectdoc.deactivateDocumentCreation.nameList";

  /**
   * The access to some core services used.
   */
  private final CoreMacroServices core;

  /**
   * Support for managing labels.
   */
  private final LabelManager labelManager;

  /**
   * Gains access to document types.
   */
  private final ProjectdocDoctypeService doctypeService;

  /**
   * Used together with doctypeService in calcContentForUnknownName to render the create button
   * offered for a name that matches no document.
   */
  private final CreateButtonTxService createButtonService;

  /**
   * A name to be listed, with an optional type.
   */
  protected static final class Name implements Comparable<Name> {
    /**
     * Normalized by Utils.normalizeTextInputValue in the constructor, so every comparison, hash
     * and document lookup works on the normalized form.
     */
    private final String label;
    /**
     * May be null; when not blank it becomes the CSS class of the list item in createContent and
     * is shown in toString.
     */
    private final String type;

    /**
     * Only the label is normalized; the type is stored as given.
     */
    Name(final String label, final String type) {
      this.label = Utils.normalizeTextInputValue(label);
      this.type = type;
    }

    Name(final String label) {
      this(label, null);
    }

    String getLabel() {
      return label;
    }

    // --- object basics ---------------------------------------------------

    @Override
    public int compareTo(final Name o) {
      // Ordering uses only the label, consistent with equals and hashCode; the type never affects
      // order.
      return this.label.compareTo(o.label);
    }

    @Override
    public int hashCode() {
      // Hashes only the label, so two names with the same label but different types share a hash
      // bucket.
      return Objects.hashCode(label);
    }

    @Override
    public boolean equals(final Object object) {
      if (this == object) {
        return true;
      }
      if ((object == null) || (getClass() != object.getClass())) {
        return false;
      }
      final Name other = (Name) object;
      // Names with the same label and different types are equal, so a set would keep only one of
      // them; the lists in this class keep duplicates.
      return Objects.equals(label, other.label);
    }

    @Override
    public String toString() {
      // For example, label "Alpha" with type "tag" prints as "Alpha (tag)", and with a null type
      // prints as "Alpha".
      return label + (type != null ? " (" + type + ')' : "");
    }
  }

  // ****************************** Constructors ******************************

  /**
   * The constructor with all essential services.
   *
   * @param core the access to some core services used.
   * @param user the user executing the macro.
   * @param bootstrapManager support for setup.
   * @param labelManager the manager of labels.
   * @param formatSettingsManager provides information about settings.
   * @param searchManager the manager for search requests.
   * @param predefinedSearchBuilder creates predefined searches.
   * @param doctypeService used to access the information on document types.
   * @param createButtonService creates button placeholder.
   */
  protected AbstractNameListMacro(final CoreMacroServices core, final ProjectdocUser user,
      final BootstrapManager bootstrapManager,
      final LabelManager labelManager, final FormatSettingsManager formatSettingsManager,
      final SearchManager searchManager, final PredefinedSearchBuilder predefinedSearchBuilder,
      final ProjectdocDoctypeService doctypeService,
      final CreateButtonTxService createButtonService) {
    // The parent takes the user after the bootstrap manager, so the argument order differs from
    // this constructor's signature; the services kept in fields are also used directly by this
    // class's lookups and rendering.
    super(core, bootstrapManager, user, labelManager, formatSettingsManager, searchManager, predefinedSearchBuilder, doctypeService);
    this.core = core;
    this.labelManager = labelManager;
    this.doctypeService = doctypeService;
    this.createButtonService = createButtonService;
  }

  // ********************************* Methods ********************************

  private AncestorPropertyFinder.RenderContentFunction createRenderContentFunction() {
    // Every call builds a new AncestorPropertyMacro from the shared core, user and bootstrap
    // manager, so calcDefaultNames renders an ancestor value exactly as that macro's createContent
    // would.
    return (parameters, conversionContext, propertyName, defaultNotSet,
            parentDocument) -> {
      final AncestorPropertyMacro macro =
              new AncestorPropertyMacro(core, user, bootstrapManager);
      return macro.createContent(parameters, conversionContext, propertyName,
              defaultNotSet, parentDocument);
    };
  }

  /**
   * Main entry: works out the names and DefaultsTo mode, picks the spaces and doctype, fetches
   * documents by name reference or by query, and renders them; without names and outside ALL mode
   * it falls back to ancestor rendering or returns an empty string.
   */
  @Override
  public String licensedExecute(final Map<String, String> parameters,
      final String body, final ConversionContext conversionContext)
      throws MacroExecutionException {
    if (ProjectdocLoggingComponents.isDebugEnabled()) {
      ProjectdocLoggingComponents.logPerformanceOnDebug(parameters, conversionContext,
          "Executing Macro '" + getClass().getSimpleName() + "'.");
    }

    // The raw user where clause; createWhere expands it and may combine it with a clause built
    // from the names.
    final String whereString = getParameter(parameters, "where", null);

    final I18NBean i18n = user.createI18n();
    final ProjectdocMacroContext macroContext =
            createMacroContext(parameters, body, conversionContext);
    final SpaceAdminConsole console = macroContext.getConsole();

    final String rawPropertyName =
            getParameter(parameters, PARAM_PROPERTY_NAME, null);
    // ALL lists every matching document when no names are given; ANCESTOR and ANCESTOR_PROPERTY
    // are handled after the main block by rendering an ancestor's value instead.
    final DefaultsTo defaultsTo =
            DefaultsTo.calcDefaultsTo(parameters, console, rawPropertyName);
    // The "names" parameter takes precedence; the trimmed body is used only when that parameter is
    // blank.
    final String namesString = calcNames(parameters, body);

    // True when the subclass reports names in the macro context or the explicit names string is
    // not blank; the subclass's addNames can still add names when the string is blank.
    final boolean hasNames =
            (this.hasNames(macroContext, i18n) || StringUtils.isNotBlank(namesString));

    // Everything that queries documents happens inside this block; the branches after it only run
    // when there are no names and the mode is not ALL.
    if (hasNames || (defaultsTo == DefaultsTo.ALL)) {
      final String spaceKey = getParameter(parameters, "space-key", null);
      final String spaceKeys =
          getParameter(parameters, "space-keys", null);
      final String doctypeAsDefined = getDoctypeParam(parameters);
      // A blank doctype becomes "default" for the box-style key and the query constraints, while
      // getDoctypeParam still returns the raw, possibly null value for createWhere and the link
      // rendering.
      final String doctype = StringUtils.isBlank(doctypeAsDefined) ? "default" : doctypeAsDefined;
      final String selectString = getParameter(parameters, "select", null);
      final String sortByString = calcSortString(parameters, i18n);

      final boolean asCommaList = isCommaListRequested(conversionContext, parameters);
      // Comma lists never get box style by default, but the doctype-specific space property read
      // at the next step can still switch it on explicitly.
      final boolean boxStyleDefault = calcBoxStyleDefault(console, doctype) && !asCommaList;
      final ProjectdocSpaces delegateSpaces;
      final SpaceKeysSpecification spaceKeySpec;
      // Without explicit space keys the delegate spaces of the current space are used and kept, so
      // results can later be ordered by delegate space; with explicit keys delegateSpaces stays
      // null and no such ordering happens.
      if (StringUtils.isBlank(spaceKey) && StringUtils.isBlank(spaceKeys)) {
        delegateSpaces = console.calcDelegateSpaces();
        final List<String> delegateSpaceKeys = delegateSpaces.getSpaceKeys();
        spaceKeySpec =
            SpaceKeysSpecification.fromValidatedSpaceKeys(delegateSpaceKeys);
      } else {
        // Explicit keys are resolved in DELEGATE_SPACE mode, using the space and label managers
        // and the current conversion context.
        final SpaceKeysSpecification.SpecificationContext specContext =
            new SpaceKeysSpecification.SpecificationContext(
                SpaceKeysSpecification.Mode.DELEGATE_SPACE, spaceManager,
                labelManager, conversionContext);
        spaceKeySpec =
            SpaceKeysSpecification.fromString(specContext, spaceKey, spaceKeys);
        delegateSpaces = null;
      }

      // The key is built from the normalized doctype; for doctype "tag" the property read is
      // "name-list-tag-box-style", falling back to the computed default.
      final boolean boxStyle = console.getPropertyAsBoolean(
          "name-list-" + doctype + "-box-style", boxStyleDefault);

      final String doctypeName =
          i18n.getText("projectdoc.doctype.common.doctype");
      // The property that holds each document's name; it is used to match names, build the name
      // where clause and pick link labels.
      final String nameName = createUniquePropertyName(parameters, i18n);
      // Can be null; a null column means the names are matched through a where clause in a query
      // rather than through the name reference lookup.
      final String identifyingPropertyColumnName =
          NameRef.translateIdentifyingPropertyName(i18n, nameName);
      final Query.Translations translations =
          new Query.Translations(doctypeName, nameName);

      final List<Name> names;
      final WhereConstraint where;
      if (hasNames) {
        final List<Name> tmpNames =
            createNames(parameters, body, conversionContext, namesString);

        // Can be empty even when hasNames was true, since blank entries are dropped and the
        // subclass may add nothing.
        if (tmpNames.isEmpty()) {
          if (defaultsTo == DefaultsTo.ALL) {
            // In ALL mode an empty list falls through to listing everything the user where clause
            // matches.
            names = new ArrayList<>(0);
            where = createWhere(parameters, i18n, conversionContext, whereString,
                names, translations, spaceKeySpec);
          } else {
            // Outside ALL mode, no usable names yields the query builder's no-hits rendering
            // rather than an empty string.
            return QueryBuilder.renderNotHits(i18n, parameters);
          }
        } else {
          // The value range is read from the name references, so it needs an identifying property.
          boolean restrictToValueRange = identifyingPropertyColumnName != null
              && isRestrictToValueRange(parameters, conversionContext);
          // The list is shared with handleRangeRestriction, which may shrink it in place.
          names = tmpNames;
          if (restrictToValueRange) {
            // Keeps only names for which a document with that rendered name exists; if all are
            // removed the macro renders no hits.
            handleRangeRestriction(conversionContext, macroContext, doctype, spaceKeySpec,
                identifyingPropertyColumnName, nameName, names);
            if (names.isEmpty()) {
              return QueryBuilder.renderNotHits(i18n, parameters);
            }
          }
          // With an identifying column the documents are fetched by name reference, so no where
          // clause is needed; without one the names go into the where clause.
          if (identifyingPropertyColumnName == null) {
            where = createWhere(parameters, i18n, conversionContext, whereString,
                names, translations, spaceKeySpec);
          } else {
            where = null;
          }
        }
      } else {
        if (defaultsTo == DefaultsTo.ALL) {
          names = new ArrayList<>(0);
          where = createWhere(parameters, i18n, conversionContext, whereString,
              names, translations, spaceKeySpec);
        } else {
          return QueryBuilder.renderNotHits(i18n, parameters);
        }
      }

      // Logs every name with its optional type, for example "Names to query: [Alpha] [Beta
      // (tag)]".
      if (LOG.isDebugEnabled()) {
        final StringBuilder buffer = new StringBuilder(64);
        buffer.append("Names to query:");
        for (final Name name : names) {
          buffer.append(" [").append(name).append(']');
        }
        LOG.debug(buffer.toString());
      }

      // PropertyExpressionBuilder.create can throw ParseException for a bad "property-matcher";
      // that case renders the configuration help page instead of a list.
      try {
        final String matchSpecification =
            MacroUtils.getParameter(parameters, "property-matcher", null);
        // The matcher filters documents only on the name reference path; the search path does not
        // apply it.
        final PropertyExpressionBuilder matcher =
            PropertyExpressionBuilder.create(matchSpecification);
        final DocumentWithProperties owningDocument =
            macroContext.getDocument();

        // The doctype string may list several doctypes separated by commas, and each is used as a
        // constraint for the name reference query.
        final List<String> doctypes = Utils.splitByCommaToList(doctype);

        List<ProjectdocPropertiesDocumentFacade> result;
        // The name reference path is only taken when there are names to look up; an empty name
        // list always goes through the search, where the where clause limits the hits.
        if (identifyingPropertyColumnName != null && !names.isEmpty()) {
          result = fetchDocuments(conversionContext, owningDocument, matcher,
              identifyingPropertyColumnName, doctypes, names, spaceKeySpec);
        } else {
          result = searchFetchDocuments(conversionContext, doctype, selectString,
              sortByString, spaceKeySpec, translations, where);
        }

        // Only without names (ALL mode) is the current page removed from its own listing, and an
        // empty result then renders nothing instead of a no-hits message.
        if (names.isEmpty()) {
          if (!result.isEmpty()) {
            removeSelf(conversionContext, result);
          }

          if (result.isEmpty()) {
            return "";
          }
        }

        // Applied only when the delegate spaces were computed, that is when no explicit space key
        // was given.
        if (delegateSpaces != null) {
          result = sortBySpace(delegateSpaces, result);
        }

        final String content = createContent(i18n, parameters, boxStyle,
            conversionContext, names, translations, nameName, result);
        return content;
      } catch (final ParseException e) {
        // The parse error message is shown on a help and error page keyed for the name list match
        // specification.
        final String content = MacroUtils.renderHelpAndErrorPage(i18n,
            "de.cytetix.atlassian.confluence.cytetix-projectdoc-confluence.projectdoc-name-list.matchSpecification.configError",
            e.getMessage());
        return content;
      }
    }

    // Renders the ancestor's value, looking up the ancestor's doctype through the "doctype"
    // parameter.
    if (defaultsTo == DefaultsTo.ANCESTOR) {
      final String defaultNotSet = "";
      return calcDefaultNames(parameters, conversionContext, i18n, defaultNotSet, "doctype");
    }

    // The "property" parameter is required here; without it nothing is rendered.
    if (defaultsTo == DefaultsTo.ANCESTOR_PROPERTY) {
      final String defaultNotSet = "";
      final String ancestorPropertyName = getParameter(parameters, PARAM_PROPERTY_NAME, null);
      if (StringUtils.isNotBlank(ancestorPropertyName)) {
        // A copy is changed so the caller's parameter map stays unchanged; the ancestor is
        // accepted for any doctype, its value is rendered without a link and without
        // normalization.
        final Map<String, String> copyParameters = new HashMap<>(parameters);
        copyParameters.put("property-name", ancestorPropertyName);
        copyParameters.put("parent-doctype", "#ANY");
        copyParameters.put("add-link", "false");
        copyParameters.put("normalize-value", "false");

        return calcDefaultNames(copyParameters, conversionContext, i18n, defaultNotSet, "parent-doctype");
      } else {
        return "";
      }
    }

    // No names, not ALL and not an ancestor mode: the macro renders nothing.
    return "";
  }

  /**
   * Compute the actual names.
   *
   * @param result      The retrieved documents.
   * @param conversionContext The conversion context.
   * @param nameName    Name of the name property.
   * @return The actual names.
   */
  private List<String> calculateNamesFound(
      final List<ProjectdocPropertiesDocumentFacade> result, final ConversionContext conversionContext,
      final String nameName) {
    // Documents without the name property are skipped, so the result can be shorter than the input
    // list; rendering uses the shared fetcher, and the order of the input list is kept.
    final List<String> found = new ArrayList<>(result.size());
    for (final Iterator<ProjectdocPropertiesDocumentFacade> i =
        result.iterator(); i.hasNext();) {
      final ProjectdocPropertiesDocumentFacade document = i.next();
      final DocumentProperty property = document.getProperty(nameName);
      if (property != null) {
        property.render(conversionContext, fetcher);
        final String name = property.getNormalizedRenderedValue();
        found.add(name);
      }
    }
    return found;
  }

  private boolean isRestrictToValueRange(final Map<String, String> parameters, final ConversionContext conversionContext) {
    // Lucene runtime and administration contexts never restrict to the value range, whatever the
    // parameter says; otherwise the parameter decides, defaulting to
    // getRestrictToValueRangeDefault.
    return !TransclusionMode.isLuceneRuntimeContext(conversionContext)
            && !AdministrationMode.isAdministrationContext(conversionContext) &&
            getParameterAsBoolean(parameters, PARAM_RESTRICT_VALUE_RANGE,
                    getRestrictToValueRangeDefault());
  }

  private void handleRangeRestriction(final ConversionContext conversionContext, final ProjectdocMacroContext macroContext, final String doctype,
                                      final SpaceKeysSpecification spaceKeySpec, final String identifyingPropertyColumnName,
                                      final String nameName, final List<Name> names) {
    // An empty list needs no lookup and is returned unchanged.
    if (!names.isEmpty()) {
      try {
        final List<String> doctypes = Utils.splitByCommaToList(doctype);

        // An empty match specification is used so every document found by name reference counts
        // towards the value range.
        final PropertyExpressionBuilder matcher = PropertyExpressionBuilder.create("");

        final DocumentWithProperties owningDocument = macroContext.getDocument();
        List<ProjectdocPropertiesDocumentFacade> result = fetchDocuments(conversionContext,
                owningDocument, matcher, identifyingPropertyColumnName, doctypes, names, spaceKeySpec);
        if (!result.isEmpty()) {
          // For example, names [A, B, C] with documents found named A and C leaves names [A, C].
          final Set<String> valueRange = calcValueRange(conversionContext, nameName, result);
          names.removeIf(name -> !valueRange.contains(name.label));
        } else {
          // No document matched any name, so every name is removed and the caller renders no hits.
          names.clear();
        }
      } catch (final Exception e) {
        // Any failure leaves the names unchanged and only logs the id of the page when one is
        // available.
        if (macroContext.getEntity() != null) {
          LOG.error("Failed to restrict to value for {}.", macroContext.getEntity().getId());
        } else {
          LOG.error("Failed to restrict to value.");
        }
      }
    }
  }

  private List<ProjectdocPropertiesDocumentFacade> fetchDocuments(
      final ConversionContext conversionContext, final DocumentWithProperties owningDocument, final PropertyExpressionBuilder matcher,
      final String identifyingPropertyColumnName, final List<String> doctypes, final List<Name> names,
      final SpaceKeysSpecification spaceKeySpec) {
    // Returns a new empty list rather than querying with no names.
    if (names.isEmpty()) {
      return new ArrayList<>(0);
    }
    final List<String> documentNames = toList(names);
    // The query is limited to the resolved space keys and the given doctypes, and matches the name
    // labels against the identifying column.
    final NameRefQuery query = new NameRefQuery(identifyingPropertyColumnName,
        spaceKeySpec.calcSpaceKeys().getList(), doctypes, documentNames);
    final List<NameRef> nameReferences =
        core.getProjectdocPropertiesDocumentService().findNameReferences(query);
    // No references means nothing to load; a new empty list is returned.
    if (nameReferences.isEmpty()) {
      return new ArrayList<>(0);
    }

    final List<ProjectdocPropertiesDocumentFacade> documents =
        fetchDocuments(conversionContext, nameReferences);
    // A matcher that accepts everything skips the per-document evaluation entirely.
    if (!matcher.acceptsAll()) {
      for (final Iterator<ProjectdocPropertiesDocumentFacade> i =
          documents.iterator(); i.hasNext();) {
        final ProjectdocPropertiesDocumentFacade document = i.next();
        if (!matcher.resolve(owningDocument, document)) {
          i.remove();
        }
        // The matcher is reset after every document, whether kept or removed, so each evaluation
        // starts from a fresh state.
        matcher.reset();
      }
    }
    return documents;
  }

  private List<ProjectdocPropertiesDocumentFacade> fetchDocuments(
      final ConversionContext conversionContext, final List<NameRef> nameReferences) {
    // Pages that cannot be loaded by id and pages without projectdoc properties are skipped, so
    // the result can be shorter than the reference list.
    final List<ProjectdocPropertiesDocumentFacade> documents = new ArrayList<>(nameReferences.size());

    // Each document is fetched with a conversion context copied for its own page, so its
    // properties render relative to that page and not the page hosting the macro.
    final CopyConversionContextHelper copyConversionContextHelper = CopyConversionContextHelper.createFromContext(conversionContext);
    for (final NameRef nameRef : nameReferences) {
      final long documentId = nameRef.getDocumentId();
      final Page page = pageManager.getPage(documentId);
      if (page != null) {
        final ConversionContext pageConversionContext =
                copyConversionContextHelper.create(page);
        final RenderingPropertiesDocument documentProperties =
                core.getProjectdocPropertiesDocumentService().fetchProjectdocDocument(pageConversionContext, page);
        if (documentProperties != null) {
          documents.add(documentProperties);
        }
      }
    }
    return documents;
  }

  /**
   * Keeps the order and duplicates of the names and uses their normalized labels.
   */
  private List<String> toList(final List<Name> names) {
    final List<String> documentNames = new ArrayList<>(names.size());
    for (final Name name : names) {
      documentNames.add(name.getLabel());
    }
    return documentNames;
  }

  private List<ProjectdocPropertiesDocumentFacade> searchFetchDocuments(
      final ConversionContext conversionContext, final String doctype,
      final String selectString, final String sortByString, final SpaceKeysSpecification spaceKeySpec,
      final Query.Translations translations, final WhereConstraint where) throws MacroExecutionException {
    // The select adds "AncestorTypeNames" and the name property to the columns, the where clause
    // may be null, and both numeric limits in Constraints are Integer.MAX_VALUE.
    final Query query = new Query(user, translations, new Select(selectString,
        Collections.singletonList("AncestorTypeNames"), translations.getPropertyName()),
        where, sortByString, new Constraints(spaceKeySpec, doctype, Integer.MAX_VALUE,
        Integer.MAX_VALUE));
    if (LOG.isDebugEnabled()) {
      LOG.debug("Query: " + query);
    }
    List<ProjectdocPropertiesDocumentFacade> result;
    try {
      // Runs the query through the shared fetcher; the documents are copied into a new mutable
      // list because callers remove and reorder entries.
      final List<PropertiesDocument> documents =
          fetcher.run(conversionContext, query);
      result = new ArrayList<>(documents);
    } catch (final NoSuchLabelException e) {
      // A label named in the query that does not exist yields an empty result instead of an error.
      result = new ArrayList<>(0);
    }

    return result;
  }

  private String calcDefaultNames(final Map<String, String> parameters,
                                  final ConversionContext conversionContext,
                                  final I18NBean i18n,
                                  final String defaultNotSet,
                                  final String doctypeParameterName) {
    // A read-only page helper, since rendering the ancestor value only reads pages.
    final ProjectdocPageHelper projectdocPageHelper = ProjectdocPageHelper.
            readOnlyMode(xhtmlContentNoMetrics, contentMarkerSupport);
    // doctypeParameterName tells the finder which parameter holds the ancestor's doctype:
    // "doctype" for ANCESTOR and "parent-doctype" for ANCESTOR_PROPERTY.
    final AncestorPropertyFinder ancestorPropertyFinder =
            new AncestorPropertyFinder(
            user,
            i18n, creator, projectdocPageHelper, bootstrapManager, pageManager, doctypeParameterName);

    // The finder calls back into this function to render the value once it has found the ancestor
    // document.
    final AncestorPropertyFinder.RenderContentFunction renderContentFunction = createRenderContentFunction();

    final String propertyName =
            AbstractDisplayDocumentPropertyMacro.calcPropertyName(i18n, parameters);
    return ancestorPropertyFinder.renderContent(parameters,
            conversionContext, propertyName, defaultNotSet, renderContentFunction);
  }

  /**
   * Removes the document whose id equals the current page id; without an entity in the context the
   * list is left as is.
   */
  private void removeSelf(final ConversionContext conversionContext, final List<ProjectdocPropertiesDocumentFacade> result) {
    final ContentEntityObject entity = conversionContext.getEntity();
    if (entity != null) {
      final long pageId = entity.getId();
      result.removeIf(document -> pageId == document.getDocumentId());
    }
  }

  /**
   * Hook for subclasses; returned as a string because it is used as the default of
   * getParameterAsBoolean.
   */
  protected String getRestrictToValueRangeDefault() {
    return "false";
  }

  /**
   * Hook for subclasses; returned as a string so it can serve as the default of a boolean
   * parameter.
   */
  protected String getRestrictToOneValueDefault() {
    return "false";
  }

  /**
   * Hook for subclasses; used by isCommaListRequested when neither the context property nor the
   * parameter is set.
   */
  protected String getCommaListDefault() {
    return "false";
  }

  /**
   * Collects the distinct rendered and normalized names of the documents; blank names are left
   * out, so a document with an empty name adds nothing to the range.
   */
  private Set<String> calcValueRange(final ConversionContext context, final String nameName,
      final List<ProjectdocPropertiesDocumentFacade> result) {
    final Set<String> names = new HashSet<>();
    for (final ProjectdocPropertiesDocumentFacade document : result) {
      final DocumentProperty name = document.getProperty(nameName);
      if (name != null) {
        // Each name is rendered in a context created for its own document, and renderAndSet stores
        // the rendered value on the property.
        final ConversionContext docContext = document.createContext(context);
        name.renderAndSet(docContext, fetcher);
        final String nameString = name.getNormalizedRenderedValue();
        if (StringUtils.isNotBlank(nameString)) {
          names.add(nameString);
        }
      }
    }
    return names;
  }

  /**
   * Sorting comes from the query builder's reading of the parameters, with i18n for translated
   * property names.
   */
  private String calcSortString(final Map<String, String> parameters,
      final I18NBean i18n) {
    return QueryBuilder.calcSortByString(i18n, parameters);
  }

  /**
   * Subclasses may override this to take the doctype from another source; the raw value may be
   * null or a comma-separated list.
   */
  protected String getDoctypeParam(final Map<String, String> parameters) {
    return getParameter(parameters, "doctype", null);
  }

  /**
   * Lets a subclass report names from the macro context even when the names parameter and body are
   * empty.
   */
  protected abstract boolean hasNames(ProjectdocMacroContext context, I18NBean i18n);

  /**
   * Splits the explicit names after trimming, drops blank entries, then lets the subclass append
   * its own names; duplicates are kept and there is no sorting.
   */
  private List<Name> createNames(final Map<String, String> parameters,
                                 final String body, final ConversionContext conversionContext, final String namesString) {
    final List<Name> names = new ArrayList<>();

    boolean restrictToOne = false;

    // A null names string gives an empty list, so only the subclass's names remain.
    final List<String> nameStrings = (namesString != null) ? Arrays.asList(
            Utils.SPLIT_PATTERN.split(Utils.trim(namesString))) : new ArrayList<>();
    for (final String nameString : nameStrings) {
      if (StringUtils.isNotBlank(nameString)) {
        final Name name = new Name(nameString);
        names.add(name);
      }
    }

    addNames(parameters, body, conversionContext, names);

    return names;
  }

  /**
   * Subclasses append names to the given mutable list; they may also set a type on them for the
   * list item's CSS class.
   */
  protected abstract void addNames(Map<String, String> parameters,
      String body, ConversionContext conversionContext, List<Name> names);

  /**
   * Reads the global default box style; when no value is stored, "category" and "tag" lists
   * default to box style and every other doctype does not.
   */
  private boolean calcBoxStyleDefault(final SpaceAdminConsole console,
      final String doctype) {
    // Reading the same key with defaults false and true tells an unset value apart from a stored
    // one: only an unset key returns the two different defaults.
    final boolean defaultVal1 = console.getPropertyAsBoolean(
        "name-list-default-box-style", false);
    final boolean defaultVal2 = console.getPropertyAsBoolean(
        "name-list-default-box-style", true);
    // For example, unset yields false then true, so defaultIsUnset is true; a stored "true" or
    // "false" yields the same value both times, so it is false.
    final boolean defaultIsUnset = !defaultVal1 && defaultVal2;
    if (defaultIsUnset && ("category".equals(doctype)
        || "tag".equals(doctype))) {
      return true;
    }
    // A stored value is returned as is; an unset value for any doctype other than category or tag
    // gives false.
    return console.getPropertyAsBoolean(
        "name-list-default-box-style", false);
  }

  /**
   * The parameter wins; the body is only used, trimmed, when the parameter is blank and the body
   * has text, and the result may be null.
   */
  private static String calcNames(final Map<String, String> parameters, final String body) {
    String names = getParameter(parameters, PARAM_NAMES, null);
    if (StringUtils.isBlank(names) && StringUtils.isNotBlank(body)) {
      names = Utils.trim(body);
    }
    return names;
  }

  /**
   * Orders documents by the position of their space in the delegate space list, keeping the
   * original order within a space.
   */
  private List<ProjectdocPropertiesDocumentFacade> sortBySpace(
      final ProjectdocSpaces delegateSpaces, final List<ProjectdocPropertiesDocumentFacade> documents) {
    // Lists with zero or one document, or an empty delegate list, are returned unchanged.
    if (documents.size() > 1 && !delegateSpaces.getSpaceKeys().isEmpty()) {
      final List<ProjectdocPropertiesDocumentFacade> sorted =
          new ArrayList<>(documents.size());
      // For example, keys [B, A] and documents [a1 in A, b1 in B, a2 in A] give [b1, a1, a2]; a
      // document whose space is not among the keys does not appear in the sorted list.
      for (final String delegateSpace : delegateSpaces.getSpaceKeys()) {
        for (final ProjectdocPropertiesDocumentFacade document : documents) {
          final String spaceKey = document.getSpaceKey();
          if (delegateSpace.equals(spaceKey)) {
            sorted.add(document);
          }
        }
      }
      return sorted;
    }
    return documents;
  }

  /**
   * Expands the user's where clause for the given doctypes and, when there are names, combines it
   * with a name clause.
   */
  private WhereConstraint createWhere(final Map<String, String> parameters,
      final I18NBean i18n, final ConversionContext conversionContext,
      final String userWhereString, final List<Name> names,
      final Query.Translations translations, final SpaceKeysSpecification spaceKeySpec)
      throws TemplateParseException, PropertyPathRecursionException {
    final String doctypesString = getDoctypeParam(parameters);
    // A null doctype parameter expands the where clause with no doctypes; otherwise the trimmed
    // value is split with Utils.SPLIT_PATTERN.
    final String[] doctypes = (doctypesString == null) ? new String[0]
        : Utils.SPLIT_PATTERN.split(Utils.trim(doctypesString));
    final WhereConstraint expandedUserWhereString = queryBuilder
        .expandWhereString(conversionContext, doctypes, userWhereString,
            translations, spaceKeySpec);

    // Without names the expanded user clause is the whole constraint, which may be null when the
    // user gave none.
    if (names.isEmpty()) {
      return expandedUserWhereString;
    }

    final WhereConstraint whereNames = createNameWhere(parameters, i18n, names);

    final String query;
    // With a user clause the result is "(user clause) AND (name clause)", so both must match; with
    // a blank user clause only the names restrict the hits.
    if (StringUtils.isBlank(userWhereString)) {
      query = whereNames.getWhereClause();
    } else {
      query =
          '(' + expandedUserWhereString.getWhereClause() + ") AND (" + whereNames.getWhereClause()
              + ')';
    }
    // The copy keeps the exact-match data registered by createNameWhere and replaces only the
    // clause text.
    return WhereConstraint.copy(whereNames, query);
  }

  /**
   * Builds one exact-match group per non-blank name on the normalized name property, joined by "
   * OR ", so a document matches any of the names.
   */
  private WhereConstraint createNameWhere(final Map<String, String> parameters,
      final I18NBean i18n, final List<Name> names) {
    final WhereConstraint where = WhereConstraint.createForQuery(128);
    // Uses the same property name as nameName in licensedExecute, normalized to the form used in
    // query clauses.
    final String key = createUniquePropertyName(parameters, i18n);
    final String normalizedKey = Utils.normalizePropertyName(key);
    for (final Name name : names) {
      // Blank labels add no group and no separator.
      if (StringUtils.isBlank(name.label)) {
        continue;
      }
      // The separator goes in front of every group except the first, so one name gives a single
      // group without " OR ".
      if (!where.isEmpty()) {
        where.append(" OR ");
      }
      where.append(normalizedKey).append("Exact:(");
      where.addExactMatchPropertyName(normalizedKey);
      // The label is anti-tokenized before becoming the exact-match value, so it is matched as a
      // whole rather than as separate words.
      final String antiTokenized = MacroUtils.antiTokenize(name.label);
      where.addExactMatchPropertyValue(
          new WhereConstraint.ValueMatcher(antiTokenized));
      where.append(')');
    }
    where.setWhereClause();
    // setWhereClause fixes the text appended so far as the constraint's where clause.
    return where;
  }

  /**
   * Delegates to calcPropertyName so every lookup in this class uses the same name property.
   */
  private String createUniquePropertyName(final Map<String, String> parameters, final I18NBean i18n) {
    return AbstractDisplayDocumentPropertyMacro.calcPropertyName(i18n, parameters);
  }

  /**
   * Builds the HTML for the documents: exactly one name gives a single link, several names a comma
   * list or bulleted list, and no names lists every document in the result.
   */
  private String createContent(final I18NBean i18n, final Map<String, String> parameters,
      final boolean boxStyle, final ConversionContext conversionContext,
      final List<Name> names, final Query.Translations translations,
      final String nameName, final List<ProjectdocPropertiesDocumentFacade> result) {
    // A template reference starting with "#" names a property of the current document that holds
    // the template; see resolveTemplate.
    final String templateReference = getParameter(parameters, PARAM_PROPERTIES_DISPLAY_TEMPLATE_NAME, null);
    final RenderTemplate renderTemplate;
    if (StringUtils.isNotBlank(templateReference)) {
      final String template = resolveTemplate(i18n, conversionContext, templateReference);

      // Property references named by the template's placeholders are resolved for every document
      // before rendering.
      renderTemplate = RenderTemplate.compile(template);
      final Set<String> propertyNames = renderTemplate.getPlaceholdersAsSet();
      for (final String propertyName : propertyNames) {
        ReferenceUtils.handlePropertyReferences(conversionContext, propertyName, result);
      }
    } else {
      renderTemplate = null;
      // Without a template only the name property needs its references resolved.
      if (StringUtils.isNotBlank(nameName)) {
        ReferenceUtils.handlePropertyReferences(conversionContext, nameName, result);
      }
    }

    final SpaceAdminConsole console =
        spaceAdminCenter.ensureConsoleFor(conversionContext);
    // The system property or the "no-create-links" parameter disables creation; otherwise the
    // space setting decides, defaulting to true.
    final boolean noCreateLinks = Boolean.parseBoolean(System.getProperty(PD_DEACTIVATE_DOCUMENT_CREATION_NAME_LIST, "false"))
            || getParameterAsBoolean(parameters, PARAM_NO_CREATE_LINKS, "false");
    final boolean allowDocumentCreation = noCreateLinks ? false : console
            .getPropertyAsBoolean(SK_PROJECTDOC_ALLOW_DOCUMENT_CREATION_NAME_LIST, true);
    final CopyConversionContextHelper copyConversionContextHelper = CopyConversionContextHelper.createFromContext(conversionContext);

    final StringBuilder buffer = new StringBuilder(1024);

    final String css = getParameterAsCss(parameters, PARAM_CSS, null);

    // With exactly one name, the "label" parameter can override the shown text, and the output is
    // a bare link unless the context forces a list.
    if (names.size() == 1) {
      final Name name = names.get(0);
      final ProjectdocPropertiesDocumentFacade doc =
          determineDocForName(parameters, i18n, conversionContext, name.label, result);
      final String overrideLabel = getParameter(parameters, PARAM_LABEL, null);
      final ConversionContext docConversionContext;
      if (doc != null) {
        // Links are rendered in a context copied for the matched page; for an unknown name the
        // macro's own context is used.
        docConversionContext = copyConversionContextHelper.create(doc.getPage());
      } else {
        docConversionContext = conversionContext;
      }
      final String link = createLink(parameters, docConversionContext, i18n, renderTemplate, doc,
          translations, boxStyle, name.label, overrideLabel, allowDocumentCreation);

      // Non-null only when the context property is set; a set value of "false" forces the single
      // link into a one-item list.
      final Boolean isListRenderForced = isListRenderForced(conversionContext);
      if (isListRenderForced != null && isListRenderForced) {
        buffer.append("<ul class=\"projectdoc-namelist");
        if (css != null) {
          final String normalizedCss = EncodingUtils.normalizeToCssSelector(css);
          buffer.append(' ').append(normalizedCss);
        }
        buffer.append("\">\n");
        buffer.append("  <li");
        if (StringUtils.isNotBlank(name.type)) {
          buffer.append(" class=\"")
              .append(EncodingUtils.encodeHtmlAttributeValue(name.type)).append("\"");
        }
        buffer.append('>');
        appendLink(buffer, link);
        buffer.append("</li>\n");
        buffer.append("</ul>\n");
      } else {
        appendLink(buffer, link);
      }
    } else if (names.size() > 1) {
      // The context property takes precedence over the parameter, as in licensedExecute.
      final boolean asCommaList = isCommaListRequested(conversionContext, parameters);
      if (asCommaList) {
        // Every name produces an entry, whether it has a document or not, because createLink
        // renders unknown names as text or a create button.
        for (final Name name : names) {
          final ProjectdocPropertiesDocumentFacade doc =
                  determineDocForName(parameters, i18n, conversionContext, name.label, result);
          final ConversionContext docConversionContext;
          if (doc != null) {
            docConversionContext = copyConversionContextHelper.create(doc.getPage());
          } else {
            docConversionContext = conversionContext;
          }

          final String link = createLink(parameters, docConversionContext, i18n, renderTemplate, doc,
                  translations, boxStyle, name.label, allowDocumentCreation);

          appendLink(buffer, link);
          buffer.append(", ");
        }

        // Strips the trailing separator; for links "a" and "b" the buffer "a, b, " becomes "a, b",
        // and the length check keeps an empty buffer unchanged.
        final int length = buffer.length();
        if (length > 2) {
          buffer.setLength(length - 2);
        }
      } else {
        // The bulleted list gets the "projectdoc-namelist" class plus the normalized "css"
        // parameter, when given.
        buffer.append("<ul class=\"projectdoc-namelist");
        if (css != null) {
          final String normalizedCss = EncodingUtils.normalizeToCssSelector(css);
          buffer.append(' ').append(normalizedCss);
        }
        buffer.append("\">\n");

        for (final Name name : names) {
          final ProjectdocPropertiesDocumentFacade doc =
                  determineDocForName(parameters, i18n, conversionContext, name.label, result);
          final ConversionContext docConversionContext;
          if (doc != null) {
            docConversionContext = copyConversionContextHelper.create(doc.getPage());
          } else {
            docConversionContext = conversionContext;
          }

          final String link = createLink(parameters, docConversionContext, i18n, renderTemplate, doc,
                  translations, boxStyle, name.label, allowDocumentCreation);

          buffer.append("  <li");
          if (StringUtils.isNotBlank(name.type)) {
            buffer.append(" class=\"")
                .append(EncodingUtils.encodeHtmlAttributeValue(name.type)).append("\"");
          }
          buffer.append('>');
          appendLink(buffer, link);
          buffer.append("</li>\n");
        }
        buffer.append("</ul>\n");
      }

    } else {
      // Without names, every document in the result is listed by its own name property.
      final boolean asCommaList = isCommaListRequested(conversionContext, parameters);
      if (asCommaList) {
        for (final ProjectdocPropertiesDocumentFacade doc : result) {
          final ConversionContext docConversionContext;
          // A null entry in the result is rendered with the macro's own context, and createLink
          // returns null for it, so it adds nothing.
          if (doc != null) {
            docConversionContext = copyConversionContextHelper.create(doc.getPage());
          } else {
            docConversionContext = conversionContext;
          }

          final String link = createLink(parameters, docConversionContext, i18n, renderTemplate,
                  nameName, doc, translations, boxStyle, allowDocumentCreation);

          // Documents whose name property is blank return null and are skipped, so they add
          // neither a link nor a separator.
          if (link != null) {
            appendLink(buffer, link);
            buffer.append(", ");
          }
        }

        final int length = buffer.length();
        if (length > 2) {
          buffer.setLength(length - 2);
        }
      } else {
        // This list carries only the "css" parameter as its class, not the "projectdoc-namelist"
        // class used when names are given.
        buffer.append("<ul");
        if (css != null) {
          buffer.append(" class=\"").append(EncodingUtils.normalizeToCssSelector(css)).append('"');
        }
        buffer.append(">\n");

        // Assumes every result entry is non-null, since the page is read before createLink runs.
        for (final ProjectdocPropertiesDocumentFacade doc : result) {
          final ConversionContext docConversionContext = copyConversionContextHelper.create(doc.getPage());

          final String link = createLink(parameters, docConversionContext, i18n, renderTemplate,
                  nameName, doc, translations, boxStyle, allowDocumentCreation);

          if (link != null) {
            // Each item gets the "pd-copy-hook" class.
            buffer.append("  <li class=\"pd-copy-hook\">");
            appendLink(buffer, link);
            buffer.append("</li>\n");
          }
        }
        buffer.append("</ul>\n");
      }

    }
    return buffer.toString();
  }

  /**
   * The context property overrides the macro parameter, and the subclass hook supplies the default
   * when neither is set.
   */
  private boolean isCommaListRequested(final ConversionContext conversionContext, final Map<String, String> parameters) {
    final String overrideValue = conversionContext.getPropertyAsString(KEY_LIST_COMMA_SEPARATED);
    if (overrideValue != null) {
      return Boolean.parseBoolean(overrideValue);
    }
    return getParameterAsBoolean(parameters, PARAM_LIST_COMMA_SEPARATED, getCommaListDefault());
  }

  /**
   * Three-valued: null when the context property is absent, true when it disables comma lists,
   * false when it requests them.
   */
  @Nullable
  private Boolean isListRenderForced(final ConversionContext conversionContext) {
    final String overrideValue = conversionContext.getPropertyAsString(KEY_LIST_COMMA_SEPARATED);
    if (overrideValue != null) {
      return !Boolean.parseBoolean(overrideValue);
    }
    return null;
  }

  /**
   * Blank links, such as an empty rendered label, add nothing to the buffer.
   */
  private void appendLink(final StringBuilder buffer, final String link) {
    if (StringUtils.isNotBlank(link)) {
      buffer.append(link);
    }
  }

  /**
   * Opens a span carrying the name and the list doctype and, in box style, CSS classes and inline
   * style; it returns true on every path, so callers always close it.
   */
  private boolean surroundWithSpanBegin(final ConversionContext conversionContext,
      final StringBuilder buffer, final ProjectdocPropertiesDocumentFacade document, final String documentDoctype,
      final String nameListDoctype, @Nullable final DocumentProperty documentName, final boolean boxStyle) {
    final I18NBean i18n = user.createI18n();

    buffer.append("<span");
    // A span without a document is marked with a hint that the name is undefined.
    if (document == null) {
      buffer.append(" data-projectdoc-hint-name='undefined'");
    }
    final String documentNameText =
        (documentName != null ? documentName.getRenderedValue() : null);
    // Only the template path passes the name property here, so only templated entries carry the
    // data-projectdoc-name attribute.
    if (documentNameText != null) {
      buffer.append(' ').append(DATA_PROJECTDOC_NAME).append("='")
          .append(EncodingUtils.encodeHtmlAttributeValue(documentNameText)).append('\'');
    }
    // The doctype attribute holds the macro's raw doctype parameter, which may name several
    // doctypes.
    buffer.append(" data-projectdoc-doctype='").
            append(nameListDoctype != null
                ? EncodingUtils.encodeHtmlAttributeValue(nameListDoctype) : null).
            append('\'');
    if (boxStyle) {
      buffer.append(" class='projectdoc-namelist projectdoc-namelist-box");
      // The document's own doctype is preferred for the type class; for an unknown name the list
      // doctype is used only when it names a single doctype, so "task,tag" adds no type class.
      if (documentDoctype != null) {
        buffer.append(" projectdoc-document-type-")
            .append(EncodingUtils.encodeHtmlAttributeValue(documentDoctype));
      } else if (nameListDoctype != null && nameListDoctype.indexOf(',') == -1) {
        buffer.append(" projectdoc-document-type-")
            .append(EncodingUtils.encodeHtmlAttributeValue(nameListDoctype));
      }

      // The document's CSS class property is appended inside the class attribute before it is
      // closed, and its style property goes into a separate style attribute after it.
      appendDocumentCssClassName(conversionContext, buffer, document, i18n);
      buffer.append("' ");

      appendDocumentStyleInformation(conversionContext, buffer, document, i18n);
    }
    buffer.append('>');

    return true;
  }

  /**
   * Renders the document's CSS class property, found under a translated name, with the creator,
   * and appends it HTML-encoded as one more class; without a document or property nothing is
   * added.
   */
  private void appendDocumentCssClassName(final ConversionContext conversionContext, final StringBuilder buffer,
      final ProjectdocPropertiesDocumentFacade doc, final I18NBean i18n) {
    if (doc != null) {
      final DocumentProperty property = doc.getProperty(
          i18n.getText("projectdoc.doctype.common.cssClassInformation"));
      if (property != null) {
        final String cssClassInformation =
                property.renderAndSet(conversionContext, creator);
        if (cssClassInformation != null) {
          final String encodedValue =
              EncodingUtils.encodeHtmlAttributeValue(cssClassInformation);
          buffer.append(' ').append(encodedValue);
        }
      }
    }
  }

  /**
   * Like appendDocumentCssClassName, but writes the rendered, encoded style property as a style
   * attribute followed by a space.
   */
  private void appendDocumentStyleInformation(final ConversionContext conversionContext, final StringBuilder buffer,
      final ProjectdocPropertiesDocumentFacade doc, final I18NBean i18n) {
    if (doc != null) {
      final DocumentProperty styleProp = doc.getProperty(
              i18n.getText("projectdoc.doctype.common.cssStyleInformation"));
      if (styleProp != null) {
        final String cssStyleInformation =
                styleProp.renderAndSet(conversionContext, creator);
        if (cssStyleInformation != null) {
          final String encodedValue =
              EncodingUtils.encodeHtmlAttributeValue(cssStyleInformation);
          buffer.append("style='").append(encodedValue).append("' ");
        }
      }
    }
  }

  /**
   * Renders a result document under its own name property: a blank name gives null, which the
   * callers skip, and otherwise the rendered name becomes the default label.
   */
  private String createLink(final Map<String, String> parameters,
                            final ConversionContext conversionContext, final I18NBean i18n,
                            final RenderTemplate renderTemplate, final String nameName,
                            final ProjectdocPropertiesDocumentFacade doc,
                            final Query.Translations translations, final boolean boxStyle,
                            final boolean allowDocumentCreation) {
      final String link;
      if (doc != null) {
          final DocumentProperty nameProperty = doc.getProperty(nameName);
          if (DocumentProperty.isBlankOriginal(nameProperty)) {
              link = null;
          } else {
              final String label = nameProperty.renderAndSet(conversionContext, creator);
              link = createLink(parameters, conversionContext, i18n, renderTemplate, doc,
                      translations, boxStyle, label, allowDocumentCreation);
          }
      } else {
          link = null;
      }
    return link;
  }

  /**
   * Returns the first result document whose rendered, normalized name property equals the given
   * name, or null; it scans all results for every name.
   */
  @Nullable
  private ProjectdocPropertiesDocumentFacade determineDocForName(
      final Map<String, String> parameters, final I18NBean i18n,
      final ConversionContext conversionContext, final String name,
      final List<ProjectdocPropertiesDocumentFacade> result) {
    final String propertyName = createUniquePropertyName(parameters, i18n);
    for (final ProjectdocPropertiesDocumentFacade doc : result) {
      final DocumentProperty docName = doc.getProperty(propertyName);
      if (docName != null) {
        // renderAndSet stores the rendered value on the property, which the comparison on the next
        // line relies on.
        docName.renderAndSet(conversionContext, creator);
        if (DocumentProperty.equalsNormalizedRenderedValue(docName, name)) {
          LOG.debug("Found document for name '{}'!", name);
          return doc;
        }
        if (LOG.isDebugEnabled()) {
          LOG.debug("For document with title '{}', its name '{}' does not match '{}'.",
              doc.getDisplayTitle(), docName, name);
        }
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("None of the {} documents matched '{}'.", result.size(), name);
    }

    return null;
  }

  /**
   * Same as the full overload with no override label, so the label comes from the document or the
   * default label.
   */
  private String createLink(final Map<String, String> parameters,
      final ConversionContext conversionContext, final I18NBean i18n,
      final RenderTemplate renderTemplate,
      final ProjectdocPropertiesDocumentFacade doc, final Query.Translations translations,
      final boolean boxStyle, final String defaultLabel,
      final boolean allowDocumentCreation) {
    return createLink(parameters, conversionContext, i18n, renderTemplate, doc, translations,
            boxStyle, defaultLabel, null, allowDocumentCreation);
  }

  /**
   * Renders one entry in one of three ways: an unknown name as text or a create button, a known
   * document as a link, or, with a template, the template's output for the document.
   */
  private String createLink(final Map<String, String> parameters,
                            final ConversionContext conversionContext, final I18NBean i18n,
                            final RenderTemplate renderTemplate,
                            @Nullable final ProjectdocPropertiesDocumentFacade doc, final Query.Translations translations,
                            final boolean boxStyle, final String defaultLabel, final String overrideLabel,
                            final boolean allowDocumentCreation) {
    // No document for this name: the entry is wrapped in a span marked undefined and holds either
    // a create button or the encoded label.
    if (doc == null) {
      final StringBuilder buffer = new StringBuilder(128);
      final String doctype = getDoctypeParam(parameters);

      final String label = overrideLabel != null ? overrideLabel : defaultLabel;
      // Each unknown name is recorded in the health log with the space key and page of the
      // conversion context.
      if (!new ProjectdocConversionContext(conversionContext).isPreview()) {
          // Unknown names are not logged for previews.
          UnknownNamesHelper.healthLog(conversionContext.getSpaceKey(), conversionContext.getEntity(), label);
      }

      final boolean surroundRequested =
              surroundWithSpanBegin(conversionContext, buffer, null, null, doctype, null,
                      boxStyle);

      final String linkPrefix = buffer.toString();
      final String content = calcContentForUnknownName(parameters, conversionContext, defaultLabel, doctype,
              label, allowDocumentCreation);
      final String linkSuffix = surroundRequested ? "</span>" : "";

      // The span is always closed, as surroundWithSpanBegin always returns true.
      return linkPrefix + content + linkSuffix;
    }

    // The link target is the document's path prefixed with the web application's context path.
    final String url = bootstrapManager.getWebAppContextPath() + doc.getUrlPath();

    final DocumentProperty doctypeProperty = doc.getProperty(translations.getDoctypeName());
    // The doctype stored in the document's own doctype property, used for the box style type
    // class.
    final String documentDoctype = doctypeProperty != null ? doctypeProperty.getOriginalValue() : null;

    // Without a template the entry is an anchor that holds the id of the linked document.
    if (renderTemplate == null) {
      final StringBuilder buffer = new StringBuilder(128);
      buffer.append("<a class=\"projectdoc-namelist\" href=\"")
          .append(EncodingUtils.encodeHtmlAttributeValue(url)).append("\" ")
          .append("data-projectdoc-id").append("=\"")
          .append(doc.getDocumentId()).append('"');

      final TemplatePlaceholderReplacer replacer = new TemplatePlaceholderReplacer(
              this.bootstrapManager, i18n,
          conversionContext, fetcher,
              new TemplatePropertiesAdapter(conversionContext, doc));
      final RenderingPropertiesDocument renderingPropertiesDocument
              = RenderingPropertiesDocument.create(spaceAdminCenter, i18n, doc,
          conversionContext, this.creator, this.storeService);
      final AbbrevMode abbrevMode = new AbbrevMode(parameters, i18n,
          conversionContext, renderingPropertiesDocument, replacer);
      // The tooltip attributes must be written before the '>' that closes the anchor's opening
      // tag.
      abbrevMode.renderLinkTooltip(buffer);

      buffer.append('>');

      final String doctype = getDoctypeParam(parameters);

      // The span is opened inside the anchor and closed by the final createLink before the anchor
      // closes.
      final boolean surroundRequested =
              surroundWithSpanBegin(conversionContext, buffer, doc, documentDoctype, doctype, null,
                      boxStyle);

      final String propertyName =
              createUniquePropertyName(parameters, i18n);
      final DocumentProperty documentName = doc.getProperty(propertyName);
      final String htmlEncodedLabel;
      // The label comes from the override when given, from the display title when the name
      // property is blank, and otherwise from the name's rendered value, which is used without
      // further encoding.
      if (overrideLabel != null) {
        htmlEncodedLabel = EncodingUtils.htmlEncode(overrideLabel);
      } else if (DocumentProperty.isBlankRendered(documentName)) {
        htmlEncodedLabel = EncodingUtils.htmlEncode(doc.getDisplayTitle());
      } else {
        htmlEncodedLabel = documentName.getRenderedValue();
      }

      // Appends the label and closes the span and anchor according to the abbreviation mode.
      return createLink(abbrevMode, buffer, htmlEncodedLabel, overrideLabel, surroundRequested);
    }

    // Template path: the document's properties, including property paths and fragments, feed the
    // template's placeholders.
    final StatefulDocumentPropertyFetcher propertyFetcher =
        new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
            pageManager, xhtmlContentNoMetrics, i18n);

    final FragmentRenderer renderer = FragmentRendererHelper.create(spaceAdminCenter, spaceManager,
        pageManager, xhtmlContentNoMetrics, doc.getProjectdocDocument(), i18n);

    final SelectedPropertyPath.PathContext pathContext =
        new SelectedPropertyPath.PathContext(storeService, propertyFetcher, creatorService,
            spaceAdminCenter, spaceManager, pageManager);

    final TemplateProperties templateProperties = new RenderingTemplatePropertiesAdapter(doc,
        conversionContext, renderer, pathContext);

    final String baseUrl = bootstrapManager.getWebAppContextPath();
    // Placeholders are replaced with the document's property values; the context path is passed as
    // the base URL.
    final String renderedValue =
        renderTemplate.renderToString(conversionContext, i18n, baseUrl, templateProperties);

    final StringBuilder buffer = new StringBuilder(128);

    final String doctype = getDoctypeParam(parameters);

    final String propertyName =
        createUniquePropertyName(parameters, i18n);
    final DocumentProperty documentName = doc.getProperty(propertyName);

    // Here the name property is passed on, so the span carries data-projectdoc-name.
    final boolean surroundRequested =
        surroundWithSpanBegin(conversionContext, buffer, doc, documentDoctype,
            doctype, documentName, boxStyle);

    final TemplatePlaceholderReplacer replacer = new TemplatePlaceholderReplacer(
            this.bootstrapManager, i18n,
        conversionContext, fetcher,
            new TemplatePropertiesAdapter(conversionContext, doc));
    final RenderingPropertiesDocument renderingPropertiesDocument
            = RenderingPropertiesDocument.create(spaceAdminCenter, i18n, doc,
        conversionContext, renderer, this.storeService);
    final AbbrevMode abbrevMode = new AbbrevMode(parameters, i18n,
        conversionContext, renderingPropertiesDocument, replacer);

    // The template output sits in its own span carrying the tooltip, inside the optional outer
    // span.
    buffer.append("<span ");
    abbrevMode.renderLinkTooltip(buffer);
    buffer.append(">");
    abbrevMode.renderLabel(buffer, renderedValue, null);
    buffer.append("</span>");
    // Closes the outer span opened by surroundWithSpanBegin.
    if (surroundRequested) {
      buffer.append("</span>");
    }

    return buffer.toString();
  }

  /**
   * Offers a create button for the unknown name when creation is allowed, the first doctype is not
   * blank, the current space exists and rendering succeeds; in every other case it returns the
   * HTML-encoded label.
   */
  private String calcContentForUnknownName(Map<String, String> parameters, ConversionContext conversionContext,
                                           String defaultLabel, String doctype, String label, boolean allowDocumentCreation) {
    if (allowDocumentCreation) {
      // The button creates a document of the first listed doctype only.
      final String singleDoctype = calcFirstDoctype(doctype);
      if (StringUtils.isNotBlank(singleDoctype)) {
        final RenderTemplateButtonHelper helper = new RenderTemplateButtonHelper(this.bootstrapManager, this.doctypeService,
                this.createButtonService, PARAM_LABEL);
        final String spaceKey = conversionContext.getSpaceKey();
        final Space space = spaceManager.getSpace(spaceKey);
        if (space != null) {
          // The page title is derived from the full doctype value and the name itself, while the
          // button shows the possibly overridden label.
          final String pageTitle = doctypeService.cleanName(doctype, defaultLabel);
          final BlueprintRenderResult blueprintRenderResult =
                  helper.renderTemplateButton(parameters, conversionContext, space, pageTitle, label,
                          "projectdoc-createlink createlink", singleDoctype);
          if (blueprintRenderResult.isSuccessful()) {
            return blueprintRenderResult.getContent();
          }
        }
      }
    }
    // Fallback: the label as encoded text, with no link.
    return EncodingUtils.htmlEncode(label);
  }

  /**
   * Returns the part before the first comma, so "task,tag" gives "task"; a value without a comma,
   * and a null or blank value, is returned unchanged.
   */
  private static String calcFirstDoctype(final String doctype) {
    if (StringUtils.isNotBlank(doctype)) {
      final int index = doctype.indexOf(',');
      if (index > 0) {
        return doctype.substring(0, index);
      }
    }
    return doctype;
  }

  /**
   * A reference like "#Template" reads the template from the property "Template" of the current
   * document; the reference itself is used as the template when it has no "#" prefix, is only "#",
   * or when the document, property or value is missing.
   */
  private String resolveTemplate(final I18NBean i18n,
      final ConversionContext conversionContext, final String templateReference) {
    final String template;
    if (templateReference.length() > 1 && templateReference.charAt(0) == '#') {
      final PropertiesDocument sourceDocument = creator.fetchDocument(conversionContext);
      if (sourceDocument != null) {
        final StatefulDocumentPropertyFetcher propertyFetcher =
            new StatefulDocumentPropertyFetcher(spaceAdminCenter, spaceManager,
                pageManager, xhtmlContentNoMetrics, i18n);
        final FragmentRenderer renderer = FragmentRendererHelper.create(spaceAdminCenter, spaceManager,
            pageManager, xhtmlContentNoMetrics, sourceDocument.getProjectdocDocument(), i18n);

        final String propertyName =
                templateReference.substring(1);
        final DocumentProperty property =
                propertyFetcher.fetchProperty(conversionContext, sourceDocument, propertyName);
        if (property != null) {
          // The property is rendered with a fragment renderer for the source document before its
          // normalized value is read.
          property.renderAndSet(conversionContext, renderer);
          final String value = property.getNormalizedRenderedValue();
          // A blank property value falls back to the literal reference, as if it were the template
          // text.
          if (StringUtils.isBlank(value)) {
            template = templateReference;
          } else {
            template = value;
          }
        } else {
          template = templateReference;
        }

      } else {
        template = templateReference;
      }
    } else {
      template = templateReference;
    }
    return template;
  }

  /**
   * Finishes an anchor opened by createLink: writes the label, then closes the span, when it was
   * opened, and then the anchor.
   */
  private String createLink(final AbbrevMode abbrevMode, final StringBuilder buffer,
                            final String htmlEncodedLabel, final String overrideLabel,
                            final boolean surroundRequested) {
    // Without abbreviation the prepared label is written as is.
    if (abbrevMode.isNone()) {
      buffer.append(htmlEncodedLabel).append(surroundRequested
              ? "</span></a>" : "</a>");
    } else {
      // In an abbreviation mode the mode renders the label itself; the prepared label is only
      // passed on when an override label was given.
      abbrevMode.renderLabel(buffer, overrideLabel != null ? htmlEncodedLabel : null, null);
      buffer.append(surroundRequested ? "</span></a>" : "</a>");
    }

    return buffer.toString();
  }

  /**
   * Builds the editor placeholder image for a macro, served by the dynamic image servlet with the
   * macro name, text, doctype and default flag as query parameters.
   */
  protected ImagePlaceholder calculateImagePlaceholder(final String text,
                                                       final boolean isDefault, final String doctype, final ConversionContext context,
                                                       final String macroName) {
    // Null or empty text and doctype become empty strings; other values are trimmed before URL
    // encoding.
    final String listText = StringUtils.isEmpty(text) ? StringUtils.EMPTY : text.trim();
    final String doctypeText = StringUtils.isEmpty(doctype) ? StringUtils.EMPTY : doctype.trim();
    // For example, macro "name-list", text "A", doctype "tag" and isDefault false give the servlet
    // path followed by "?macro=name-list&text=A&doctype=tag&isDefault=false"; the macro name is
    // not encoded.
    final String url = IMAGE_PATH + "?macro=" + macroName + "&text=" + EncodingUtils.encodeUrl(listText) + "&doctype=" + EncodingUtils.encodeUrl(doctypeText)
              + "&isDefault=" + isDefault;
    if (LOG.isDebugEnabled()) {
      LOG.debug("Image placeholder URL: {}", url);
    }

    return new DefaultImagePlaceholder(url, true, ImageDimensions.EMPTY);
  }
}
