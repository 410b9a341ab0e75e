/*
 * Collects, for one document, the names and references that its projectdoc macros use, and stores
 * them on the document as artificial properties. renderMacros parses the body of the conversion
 * context's entity and calls handle back once for each macro. handle sorts the parameters of each
 * macro whose name starts with "projectdoc-" into the sorted sets kept on this object. After
 * parsing, each set that is not empty is written to projectdocDocument as a comma-joined value.
 * The sets keep growing across callbacks, so one instance serves one document and renderMacros is
 * the call that drives it.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.MacroDefinitionMarshallingStrategy;

import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.RemoteController;
import de.cytetix.projectdoc.atlassian.confluence.query.SelectedProperty;
import de.cytetix.projectdoc.atlassian.confluence.query.SortCriterion;
import de.cytetix.projectdoc.atlassian.confluence.query.WhereConstraint;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragment.TableHelper;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupTableUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.common.RenderTemplate;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacer;
import de.cytetix.projectdoc.atlassian.confluence.tools.query.Select;
import de.cytetix.projectdoc.atlassian.confluence.tools.space.SpaceHelper;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects property names and other references from the projectdoc macros of
 * a document and adds them to the document as artificial properties.
 */
public final class PropertyNameReferenceProvider
    implements MacroDefinitionHandler
{
  /**
   * Logs where clauses or templates that cannot be parsed, and XHTML bodies that cannot be parsed;
   * neither case is rethrown.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(PropertyNameReferenceProvider.class);

  /**
   * Resolves the localized names of the space key, title and name properties, and the keys of
   * every artificial property written by addArtificial.
   */
  private final I18NBean i18n;

  private final ProjectdocUser user;

  private final XhtmlContentHandler xhtmlContent;

  private final SpaceHelper spaceHelper;

  private final ConversionContext conversionContext;

  private final ProjectdocDocument projectdocDocument;

  /**
   * Union of every plain property name found from any source; handlePropertyName adds each name
   * here as well as to the source-specific set.
   */
  private final Set<String> propertyNames = new TreeSet<>();
  private final Set<String> propertyNamesSelect = new TreeSet<>();
  private final Set<String> propertyNamesWhere = new TreeSet<>();
  private final Set<String> propertyNamesSortBy = new TreeSet<>();
  private final Set<String> propertyNamesDisplay = new TreeSet<>();
  /**
   * Filled only from where clauses, because handlePropertyNameWhereClause passes addValues as true
   * and templates pass false.
   */
  private final Set<String> propertyValues = new TreeSet<>();

  /**
   * Ids of this document's own parts, taken from the id and render-id parameters.
   */
  private final Set<String> documentPartIds = new TreeSet<>();

  /**
   * Contains the tags of the document parts of this document, taken from the
   * render classes and the tags of box, content marker and section macros.
   */
  private final Set<String> documentPartTags =
      new TreeSet<String>();

  /**
   * Contains the tokens referenced by remote controls.
   */
  private final Set<String> referencedTokens = new TreeSet<String>();

  /**
   * Holds every id from both the ids and the anchor parameters; the two sets below keep them apart
   * by source.
   */
  private final Set<String> referencedIds = new TreeSet<>();
  private final Set<String> referencedIdsTransclusion = new TreeSet<>();
  private final Set<String> referencedIdsAnchor = new TreeSet<>();

  /**
   * Contains all referenced tags.
   */
  private final Set<String> referencedTags = new TreeSet<String>();

  /**
   * Contains all tags for transclusion.
   */
  private final Set<String> referencedTagsTransclusion = new TreeSet<String>();

  /**
   * Names of all parameters set on projectdoc macros, except blank names and
   * atlassian-macro-output-type.
   */
  private final Set<String> macroParameterNames = new TreeSet<>();
  /**
   * Filled only in handleRemoteControl, together with remoteControlMacroParameterNameReferences,
   * so both hold the same names but are written as separate artificial properties.
   */
  private final Set<String> macroParameterNameReferences = new TreeSet<>();
  private final Set<String> remoteControlMacroParameterNameReferences =
      new TreeSet<>();
  /**
   * Remote-control values whose target parameter is not one of the six parameters that carry
   * property names.
   */
  private final Set<String> remoteControlValues = new TreeSet<>();
  private final Set<String> cssClasses = new TreeSet<>();

  /**
   * Every title listed in the page parameter of dynamic document links, whether or not an anchor
   * is given.
   */
  private final Set<String> dynamicLinksTitle = new TreeSet<>();
  /**
   * Documents targeted by anchor links, as "spaceKey.title", or "*.title" when a dynamic link
   * names no space.
   */
  private final Set<String> anchorLinkDocuments = new TreeSet<>();
  /**
   * Same documents as anchorLinkDocuments with "#anchor" appended.
   */
  private final Set<String> anchorLinks = new TreeSet<>();

  /**
   * Entries of the form "doctype:name" from name, tag and role list macros.
   */
  private final Set<String> doctypeNameReferences = new TreeSet<>();

  /**
   * Takes the document that is both read (space key and title) and written (artificial
   * properties), and the conversion context whose entity body is parsed.
   */
  public PropertyNameReferenceProvider(final I18NBean i18n,
                                       final ProjectdocUser user,
                                       final XhtmlContentHandler xhtmlContent,
                                       final SpaceHelper spaceHelper,
                                       final ConversionContext conversionContext,
                                       final ProjectdocDocument projectdocDocument)
  {
    this.i18n = i18n;
    this.user = user;
    this.xhtmlContent = xhtmlContent;
    this.spaceHelper = spaceHelper;
    this.conversionContext = conversionContext;
    this.projectdocDocument = projectdocDocument;
  }

  /**
   * Callback for each macro found in the body; macros whose name does not start with "projectdoc-"
   * are ignored. Every parameter is optional: a blank value adds nothing, and comma-separated
   * values are split, so ids "a, b" put "a" and "b" into both referencedIds and
   * referencedIdsTransclusion.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void handle(final MacroDefinition macroDefinition)
  {
    final String macroName = macroDefinition.getName();

    if (macroName.startsWith("projectdoc-"))
    {
      handleMacroParameterNames(macroParameterNames, macroDefinition);

      // select and sort-by are normalized first so that column styles, templates and sort
      // directions are reduced to plain property names before splitting.
      handlePropertyNameList(propertyNamesSelect,
          normalizeSelect(macroDefinition.getParameter("select")));
      handlePropertyNameList(propertyNamesSortBy,
          normalizeSortBy(macroDefinition.getParameter("sort-by")));
      handlePropertyNameList(propertyNamesDisplay,
          macroDefinition.getParameter("property-name"));
      handlePropertyNameWhereClause(propertyNamesWhere,
          macroDefinition.getParameter("where"));
      handlePropertyNameTemplate(propertyNamesDisplay,
          macroDefinition.getParameter("template"));
      handlePropertyNameTemplate(propertyNamesDisplay,
          macroDefinition.getParameter("properties-display-template-name"));

      handleListOfValues(macroDefinition.getParameter("id"), documentPartIds);
      handleListOfValues(macroDefinition.getParameter("render-id"),
          documentPartIds);
      handleListOfValues(macroDefinition.getParameter("render-classes"),
          documentPartTags);
      // The varargs overload adds each value to every set given, so referencedIds collects ids
      // from both ids and anchor.
      handleListOfValues(macroDefinition.getParameter("ids"), referencedIds,
          referencedIdsTransclusion);
      handleListOfValues(macroDefinition.getParameter("anchor"), referencedIds,
          referencedIdsAnchor);

      handleMacroBody(macroDefinition);

      // On box, content-marker and section macros, tags label this document's own parts; on any
      // other projectdoc macro, tags reference parts to transclude.
      if (macroName.startsWith("projectdoc-box-")
          || "projectdoc-content-marker".equals(macroName)
          || "projectdoc-section".equals(macroName))
      {
        handleListOfValues(macroDefinition.getParameter("tags"),
            documentPartTags);
      }
      else
      {
        handleListOfValues(macroDefinition.getParameter("tags"), referencedTags,
            referencedTagsTransclusion);
      }

      handleRemoteControl(macroDefinition.getParameter("remote-controls"));

      handleCssClasses(macroDefinition);

      // Space key and title are read from the document for each macro; they complete link targets
      // that name no space or document.
      final String spaceKeyName = i18n.getText("projectdoc.doctype.common.spaceKey");
      final String titleName = i18n.getText("projectdoc.doctype.common.title");
      final String spaceKey =
          projectdocDocument.getPropertyAsRenderedString(spaceKeyName);
      final String pageTitle =
          projectdocDocument.getPropertyAsRenderedString(titleName);
      handleLinksInBody(macroDefinition, spaceKey, pageTitle);

      if ("projectdoc-name-list".equals(macroName))
      {
        final String doctypes = macroDefinition.getParameter("doctype");
        final String names = macroDefinition.getParameter("names");
        addDoctypeNameReferences(doctypes, names);
      }
      else if ("projectdoc-tag-list-macro".equals(macroName))
      {
        final String rawDoctypes = macroDefinition.getParameter("doctype");
        // The tag list defaults to doctype "tag" when no doctype is given, and the role list below
        // defaults to "role".
        final String doctypes =
            StringUtils.isNotBlank(rawDoctypes) ? rawDoctypes : "tag";
        final String names = macroDefinition.getParameter("names");
        addDoctypeNameReferences(doctypes, names);
      }
      else if ("projectdoc-role-list-macro".equals(macroName))
      {
        final String rawDoctypes = macroDefinition.getParameter("doctype");
        final String doctypes =
            StringUtils.isNotBlank(rawDoctypes) ? rawDoctypes : "role";
        final String names = macroDefinition.getParameter("names");
        addDoctypeNameReferences(doctypes, names);
      }
    }
  }

  /**
   * Builds the cross product of doctypes and names, so doctypes "a, b" with names "x" yield "a:x"
   * and "b:x"; nothing is added when names is blank.
   */
  private void addDoctypeNameReferences(final String doctypes,
                                        final String names)
  {
    if (StringUtils.isNotBlank(names))
    {
      for (final String doctype : Utils.splitByComma(doctypes))
      {
        for (final String name : Utils.splitByComma(names))
        {
          final String reference = doctype + ':' + name;
          doctypeNameReferences.add(reference);
        }
      }
    }
  }

  /**
   * Lets TableHelper rewrite the select value inside a one-entry map and reads the rewritten value
   * back. It then parses that value with the localized name property and joins the result with ",
   * ". A property without a template contributes its deep link; a property with a template
   * contributes each placeholder name instead, so a template using A and B gives "A, B". Returns
   * null for blank input, which handlePropertyNameList then skips.
   */
  @Nullable
  private String normalizeSelect(final String selectString)
  {
    if (StringUtils.isNotBlank(selectString))
    {
      final Map<String, String> parameters = new HashMap<>();
      parameters.put("select", selectString);
      TableHelper.CssInfo.deriveColumnStyles(parameters);
      final String normalizedSelectString = parameters.get("select");
      final String nameName = i18n.getText("projectdoc.doctype.common.name");
      final Select select = new Select(normalizedSelectString, null, nameName);
      final List<SelectedProperty> selectedProperties = select.getSelect();
      final StringBuilder buffer = new StringBuilder(128);
      for (final SelectedProperty selectedProperty : selectedProperties)
      {
        final RenderTemplate template = selectedProperty.getTemplate();
        if (template == null)
        {
          if (buffer.length() > 0)
          {
            buffer.append(", ");
          }

          buffer.append(selectedProperty.getDeepLink());
        }
        else
        {
          for (final String name : selectedProperty.getTemplate()
              .getPlaceholdersAsSet())
          {
            if (buffer.length() > 0)
            {
              buffer.append(", ");
            }

            buffer.append(name);
          }

        }
      }

      return buffer.toString();
    }
    return null;
  }

  /**
   * Splits the trimmed value with Utils.SPLIT_PATTERN, parses the pieces into sort criteria for
   * the current user, and joins only the criterion names with ", ". Returns null for blank input.
   */
  @Nullable
  private String normalizeSortBy(final String sortByString)
  {
    if (StringUtils.isNotBlank(sortByString))
    {
      final List<SortCriterion> citerionList = SortCriterion.fromString(user,
          Arrays.asList(Utils.SPLIT_PATTERN.split(Utils.trim(sortByString))));
      final StringBuilder buffer = new StringBuilder(128);
      for (final SortCriterion criterion : citerionList)
      {
        if (buffer.length() > 0)
        {
          buffer.append(", ");
        }
        buffer.append(criterion.getName());
      }
      return buffer.toString();
    }
    return null;
  }

  /**
   * The set parameter shadows the field of the same name; handle passes that field in.
   */
  private void handleMacroParameterNames(final Set<String> macroParameterNames,
                                         final MacroDefinition macroDefinition)
  {
    final Map<String, String> parameters = macroDefinition.getParameters();
    for (final String parameterName : parameters.keySet())
    {
      if (acceptedParameterName(parameterName))
      {
        macroParameterNames.add(parameterName);
      }
    }
  }

  /**
   * Accepts a name only if it is not blank and is not the output-type parameter.
   */
  private boolean acceptedParameterName(final String parameterName)
  {
    if (StringUtils.isNotBlank(parameterName))
    {
      return !"atlassian-macro-output-type".equals(parameterName);
    }

    return false;
  }

  /**
   * Only the tour macro has a body to inspect: each header label of its body tables is counted as
   * a selected property. Every other macro falls to the empty default.
   */
  private void handleMacroBody(final MacroDefinition macroDefinition)
  {
    final String macroName = macroDefinition.getName();

    switch (macroName)
    {
      case "projectdoc-tour-macro":
      {
        final String body = macroDefinition.getBodyText();
        for (final String headerLabel : JSoupTableUtils.getAllTableHeaders(body))
        {
          handlePropertyName(propertyNamesSelect, headerLabel);
        }
        break;
      }

      default:
        // intentionally empty
    }
  }

  /**
   * CSS values are split on whitespace or commas, unlike the other lists, which split on commas
   * only.
   */
  private void handleCssClasses(final MacroDefinition macroDefinition)
  {
    handleCssValues(macroDefinition.getParameter("css"), cssClasses);
    handleCssValues(macroDefinition.getParameter("css-classes"), cssClasses);
    handleCssValues(macroDefinition.getParameter("css-class"), cssClasses);
    handleCssValues(
        macroDefinition.getParameter("css-classes-table"),
        cssClasses);
    handleCssValues(macroDefinition.getParameter("dtclass"), cssClasses);
    handleCssValues(macroDefinition.getParameter("ddclass"), cssClasses);

    handleCssValues(macroDefinition.getParameter("ddclass"), cssClasses);
    handleCssValues(macroDefinition.getParameter("css-th"), cssClasses);
    handleCssValues(macroDefinition.getParameter("css-tr"), cssClasses);

    // The render-mode parameter can carry CSS classes, which TableHelper extracts under the key
    // css-classes.
    final String extractedCssClasses =
        extractFromRenderMode(macroDefinition.getParameter("render-mode"));
    handleCssValues(extractedCssClasses, cssClasses);
  }

  /**
   * Records link targets for the three document-link macros; any other macro name adds nothing.
   */
  private void handleLinksInBody(final MacroDefinition macroDefinition,
                                 final String spaceKey,
                                 final String pageTitle)
  {
    final String macroName = macroDefinition.getName();

    if ("projectdoc-dynamic-document-link-macro".equals(macroName))
    {
      handleDynamicLinkTitleAndAnchor(macroDefinition);
    }
    else if ("projectdoc-static-document-link-macro".equals(macroName))
    {
      final String document = macroDefinition.getParameter("document");
      final String anchor = macroDefinition.getParameter("anchor");
      // A document that already names a space is kept as is; otherwise the current space key is
      // prefixed. For example, space "DOC", document "Intro" and anchor "a" give "DOC.Intro#a".
      final String value =
          spaceHelper.hasSpaceKey(document) ? document : spaceKey + '.'
              + document;
      anchorLinks.add(value + '#' + anchor);
      anchorLinkDocuments.add(value);
    }
    else if ("projectdoc-in-document-link-macro".equals(macroName))
    {
      final String anchor = macroDefinition.getParameter("anchor");
      // An in-document link always targets the current document, built from its space key and
      // title.
      final String document = spaceKey + "." + pageTitle;
      anchorLinks.add(document + '#' + anchor);
      anchorLinkDocuments.add(document);
    }
  }

  /**
   * Each title in page, split on whitespace or commas, is recorded. An anchor link is added only
   * when anchor is not blank: one per listed space key, or a single "*." entry when no space key
   * is given. For example, page "A B", space-key "X,Y" and anchor "s" give X.A#s, Y.A#s, X.B#s and
   * Y.B#s.
   */
  private void handleDynamicLinkTitleAndAnchor(final MacroDefinition macroDefinition)
  {
    final String titles = macroDefinition.getParameter("page");
    final String anchor = macroDefinition.getParameter("anchor");
    final String spaceKeysString = macroDefinition.getParameter("space-key");
    final String[] spaceKeys = StringUtils.isBlank(spaceKeysString)
        ? null
        : Utils.splitByWhitespaceOrComma(spaceKeysString);
    if (StringUtils.isNotBlank(titles))
    {
      for (final String title : Utils.splitByWhitespaceOrComma(titles))
      {
        dynamicLinksTitle.add(title);

        if (StringUtils.isNotBlank(anchor))
        {
          if (spaceKeys != null)
          {
            for (final String spaceKey : spaceKeys)
            {
              final String document = spaceKey + '.' + title;
              anchorLinks.add(document + '#' + anchor);
              anchorLinkDocuments.add(document);
            }
          }
          else
          {
            final String document = "*." + title;
            anchorLinks.add(document + '#' + anchor);
            anchorLinkDocuments.add(document);
          }
        }
      }
    }
  }

  /**
   * Returns null for a blank render mode or when TableHelper derives no css-classes entry.
   */
  @Nullable
  private String extractFromRenderMode(final String renderMode)
  {
    if (StringUtils.isBlank(renderMode))
    {
      return null;
    }

    final Map<String, String> renderParameters = new HashMap<>();
    TableHelper.handleRenderMode(renderParameters, renderMode);
    return renderParameters.get("css-classes");
  }

  /**
   * Each control key is split into a token id and a target parameter name; both are recorded. The
   * six parameters that carry property names get the same parsing handle applies, except that
   * select and sort-by values are split directly without normalizeSelect or normalizeSortBy. Any
   * other value is kept raw in remoteControlValues.
   */
  private void handleRemoteControl(final String remoteControlValueString)
  {
    if (StringUtils.isNotBlank(remoteControlValueString))
    {
      final RemoteController.RemoteControls remoteControls =
          RemoteController.createRemoteControls(remoteControlValueString);
      for (final Map.Entry<String, String> entry : remoteControls.getControls()
          .entrySet())
      {
        final Utils.Assignment key =
            RemoteController.RemoteControls.splitKey(entry.getKey());
        referencedTokens.add(key.getId());

        final String parameterName = key.getValue();
        remoteControlMacroParameterNameReferences.add(parameterName);
        macroParameterNameReferences.add(parameterName);

        switch (parameterName)
        {
          case "select":
          {
            handlePropertyNameList(propertyNamesSelect, entry.getValue());
            break;
          }
          case "sort-by":
          {
            handlePropertyNameList(propertyNamesSortBy, entry.getValue());
            break;
          }
          case "property-name":
          {
            handlePropertyNameList(propertyNamesDisplay, entry.getValue());
            break;
          }
          case "where":
          {
            handlePropertyNameWhereClause(propertyNamesWhere, entry.getValue());
            break;
          }
          case "template":
          {
            handlePropertyNameTemplate(propertyNamesDisplay, entry.getValue());
            break;
          }
          case "properties-display-template-name":
          {
            handlePropertyNameTemplate(propertyNamesDisplay, entry.getValue());
            break;
          }
          default:
          {
            remoteControlValues.add(entry.getValue());
            break;
          }
        }
      }
    }
  }

  /**
   * Where clauses also contribute their compared property values.
   */
  private void handlePropertyNameWhereClause(final Set<String> set,
                                             final String where)
  {
    handlePropertyNameWithPlaceholders(set, where, true);
  }

  /**
   * Templates contribute only placeholder names, never values; the parameter name where is used
   * for templates too.
   */
  private void handlePropertyNameTemplate(final Set<String> set,
                                          final String where)
  {
    handlePropertyNameWithPlaceholders(set, where, false);
  }

  /**
   * Parses the text with a replacer that resolves property names only, and treats each placeholder
   * name as a property name. That name may again start with "#" and recurse through
   * handlePropertyName. Any Throwable is logged and swallowed, so one unparsable clause leaves the
   * other macros and properties to be collected.
   */
  private void handlePropertyNameWithPlaceholders(final Set<String> set,
                                                  final String where,
                                                  final boolean addValues)
  {
    if (StringUtils.isBlank(where))
    {
      return;
    }

    try
    {
      final TemplatePlaceholderReplacer replacer =
          TemplatePlaceholderReplacer.createForPropertyNamesOnly();
      final WhereConstraint whereConstraint = replacer.execute(where);

      Collection<String> propertyNames = whereConstraint.getPlaceholderNames();
      for (final String propertyName : propertyNames)
      {
        handlePropertyName(set, propertyName);
      }

      if (addValues)
      {
        final Set<String> propertyValues = whereConstraint.getPropertyValues();
        if (!propertyValues.isEmpty())
        {
          this.propertyValues.addAll(propertyValues);
        }
      }
    }
    catch (final Throwable t)
    {
      if (LOG.isErrorEnabled())
      {
        LOG.error(
            "Cannot handle where clause for property name extraction for Lucene search fields in document ID="
                + projectdocDocument.getConfluenceDocumentId()
                + ". Skipping for indexing. Where clause: " + where,
            t);
      }
    }
  }

  /**
   * Splits on commas and adds each value to every given set; null or blank input adds nothing.
   */
  private void handleListOfValues(final @Nullable String listOfValues,
                                  final Set<String>... set)
  {
    if (StringUtils.isNotBlank(listOfValues))
    {
      for (final String value : Utils.splitByComma(listOfValues))
      {
        for (final Set<String> aSet : set)
        {
          aSet.add(value);
        }
      }
    }
  }

  private void handleCssValues(final @Nullable String listOfCssValues,
                               final Set<String>... set)
  {
    if (StringUtils.isNotBlank(listOfCssValues))
    {
      for (final String value : Utils
          .splitByWhitespaceOrComma(listOfCssValues))
      {
        for (final Set<String> aSet : set)
        {
          aSet.add(value);
        }
      }
    }
  }

  /**
   * Splits on commas and passes each entry to handlePropertyName, so nested "->" paths and "#"
   * templates are handled per entry.
   */
  private void handlePropertyNameList(final Set<String> set,
                                      final @Nullable String propertyNames)
  {
    if (StringUtils.isNotBlank(propertyNames))
    {
      for (final String propertyName : Utils.splitByComma(propertyNames))
      {
        handlePropertyName(set, propertyName);
      }
    }
  }

  /**
   * A name starting with "#" is parsed as a template and its placeholders are used instead.
   * Otherwise the name is split on "->" and each segment is recorded both in the given set and in
   * propertyNames; for example, "Parent->Name" yields "Parent" and "Name".
   */
  private void handlePropertyName(final Set<String> set,
                                  final String propertyName)
  {
    if (propertyName.startsWith("#"))
    {
      handlePropertyNameTemplate(set, propertyName);
    }
    else
    {
      for (final String name : StringUtils.splitByWholeSeparator(propertyName,
          "->"))
      {
        propertyNames.add(name);
        set.add(name);
      }
    }
  }

  /**
   * Entry point: does nothing when the context has no entity. It parses the body, which fires
   * handle for each macro, and only then writes the sets. If parsing throws XhtmlException, the
   * writes inside the try are skipped, so no artificial properties are added and the error is only
   * logged.
   */
  public void renderMacros()
  {
    final ContentEntityObject entity = conversionContext.getEntity();
    if (entity == null)
    {
      return;
    }

    try
    {
      final String body = entity.getBodyAsString();
      xhtmlContent.handleMacroDefinitions(body, conversionContext, this,
          MacroDefinitionMarshallingStrategy.MARSHALL_MACRO);

      // Each key is an i18n key that addArtificial resolves to the localized property name.
      addArtificial("projectdoc.doctype.common.metadata.macroParameterNames",
          macroParameterNames);

      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "propertyNameReferences",
          propertyNames);
      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "propertyNameReferencesSelect",
          propertyNamesSelect);
      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "propertyNameReferencesWhere",
          propertyNamesWhere);
      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "propertyNameReferencesSortBy",
          propertyNamesSortBy);
      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "propertyNameReferencesDisplay",
          propertyNamesDisplay);
      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "referencedPropertyValues",
          propertyValues);

      addArtificial("projectdoc.doctype.common.metadata." + "documentPartIds",
          documentPartIds);
      addArtificial("projectdoc.doctype.common.metadata." + "documentPartTags",
          documentPartTags);

      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "referencedDocumentPartIds",
          referencedIds);
      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "referencedDocumentPartIdsTransclusion",
          referencedIdsTransclusion);
      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "referencedDocumentPartIdsAnchor",
          referencedIdsAnchor);
      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "referencedDocumentPartTags",
          referencedTags);
      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "referencedDocumentPartTagsTransclusion",
          referencedTagsTransclusion);
      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "referencedDocumentPartTokens",
          referencedTokens);

      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "macroParameterNameReferences",
          macroParameterNameReferences);
      addArtificial("projectdoc.doctype.common.metadata."
                    + "remoteControlMacroParameterNameReferences",
          remoteControlMacroParameterNameReferences);
      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "remoteControlsValues",
          remoteControlValues);

      addArtificial("projectdoc.doctype.common.metadata." + "cssClasses",
          cssClasses);

      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "dynamicLinkTitles",
          dynamicLinksTitle);
      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "anchorLinkDocuments",
          anchorLinkDocuments);
      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "anchorLinks",
          anchorLinks);

      addArtificial(
          "projectdoc.doctype.common.metadata."
              + "documentDoctypeNameReferences",
          doctypeNameReferences);
    }
    catch (final XhtmlException e)
    {
      if (LOG.isErrorEnabled())
      {
        LOG.error(
            "Cannot create artificial properties for property name "
                + "references for document {}: {}",
            projectdocDocument.getConfluenceDocumentId(), e.getMessage());
      }
    }
  }

  /**
   * Empty sets are skipped, so no artificial property with an empty value is created; values come
   * from a TreeSet and are therefore joined in sorted order.
   */
  private void addArtificial(final String key, final Set<String> values)
  {
    if (!values.isEmpty())
    {
      projectdocDocument.putPlainArtificial(i18n.getText(key),
          Utils.toCommaCollection(values));
    }
  }
}
