/*
 * Receives each macro definition found while the XHTML content handler walks a fragment, and
 * collects the ones to transclude in a TranscludedMacroDefinitions owned by this handler. For
 * marker macros it asks the transclusion context for a match. A match is validated against the
 * stacked context and added after the navigator's removeSectionsFrom pass over the collected
 * definitions. An explicit non-match only triggers that pass, and other markers may be followed
 * transitively through an extractor. Results accumulate across handle calls, so
 * getMacroDefinitions is read after the walk. The static helpers read marker IDs and tags from
 * definitions and entities and are also used by the acceptance checker.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude.match;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.macro.analyzer.XhtmlContentHandler;
import de.cytetix.projectdoc.atlassian.confluence.macros.box.AbstractBoxMacro;
import de.cytetix.projectdoc.atlassian.confluence.macros.excerpt.TranscludedPagesFetcher;
import de.cytetix.projectdoc.atlassian.confluence.query.ConfluenceDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.IntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.JSoupIntraPageNavigator;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroLocator;
import de.cytetix.projectdoc.atlassian.confluence.tools.placeholder.document.TemplatePlaceholderReplacerCreatorService;
import de.cytetix.projectdoc.atlassian.confluence.tools.sections.MacroDefinitionEntity;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinition;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.transitive.TranscludedMacroDefinitionExtractor;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocUser;

import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the transclusion of certain marker macros.
 */
public class TransclusionHandler implements MacroDefinitionHandler {
  // ********************************* Fields *********************************

  private final I18NBean i18n;

  /**
   * May be null; it is passed on unchanged to the extractor.
   */
  @Nullable
  private final ProjectdocUser user;

  private final TranscludedPagesFetcher fetcher;

  private final XhtmlContentHandler xhtmlContent;

  private final ConfluenceDocumentService creator;

  private final ConversionContext conversionContext;

  private final TransclusionContext transclusionContext;

  private final IntraPageNavigator navigator;

  /**
   * Filled by handle; getMacroDefinitions returns this same instance, so callers also see any
   * later additions.
   */
  private final TranscludedMacroDefinitions macroDefinitions =
      new TranscludedMacroDefinitions();

  private final TemplatePlaceholderReplacerCreatorService replacerCreator;

  // ****************************** Constructors ******************************

  public TransclusionHandler(final I18NBean i18n, final ProjectdocUser user,
      final TranscludedPagesFetcher fetcher,
      final XhtmlContentHandler xhtmlContent,
      final ConfluenceDocumentService creator,
      final TransclusionContext context, final ConversionContext conversionContext,
      final TemplatePlaceholderReplacerCreatorService replacerCreator) {
    this.i18n = i18n;
    this.user = user;
    this.fetcher = fetcher;
    this.xhtmlContent = xhtmlContent;
    this.creator = creator;
    this.transclusionContext = context;

    this.conversionContext = conversionContext;
    // The navigator is derived from the conversion context passed in and serves every lookup of
    // macro positions in handle.
    navigator = JSoupIntraPageNavigator.fetchFrom(conversionContext);

    this.replacerCreator = replacerCreator;
  }

  // ********************************* Methods ********************************

  public TranscludedMacroDefinitions getMacroDefinitions() {
    return macroDefinitions;
  }

  @Override
  public void handle(final MacroDefinition macroDefinition) {
    final String macroName = macroDefinition.getName();
    // Macros that are not transclusion markers are ignored entirely.
    if (IdentifiedContentHandler.isTransclusionMarker(macroName)) {
      final String markerId = fetchMarker(macroDefinition);
      final String tags = getTags(macroDefinition);
      final SingleTransclusionContext.MatchReport report =
          transclusionContext.matches(markerId, tags);

      // isMatch is checked first, so a report that is both a match and explicit takes this branch.
      if (report.isMatch()) {
        // ensureStacked wraps a single context in a new stack on each call; the validator is built
        // from every member of that stack.
        if (TransclusionContextCopyHelper.ensureStacked(transclusionContext)
            .isValidMacro(macroDefinition)) {
          // Runs on the definitions collected so far, before the new one is added.
          navigator.removeSectionsFrom(macroDefinitions, macroDefinition);
          final TranscludedMacroDefinition transcludedMacroDefinition =
              new TranscludedMacroDefinition(transclusionContext,
                  conversionContext, macroDefinition);
          macroDefinitions.add(transcludedMacroDefinition);
        }
      } else if (report.isMatchExplicit()) {
        // An explicit report without a match adds nothing, but a valid macro still triggers the
        // removal pass on the collected definitions.
        if (TransclusionContextCopyHelper.ensureStacked(transclusionContext)
            .isValidMacro(macroDefinition)) {
          navigator.removeSectionsFrom(macroDefinitions, macroDefinition);
        }
      } else {
        // Without any match, the marker is followed only when the original context allows
        // transitive transclusion.
        if (transclusionContext.isAllowTransitiveTransclusion()) {
          final MacroLocator locator =
              navigator.fetchMacroLocator(macroDefinition);
          // Markers nested inside a projectdoc-section or projectdoc-content-marker parent are not
          // followed.
          if (!navigator.hasParent(locator, "projectdoc-section",
              "projectdoc-content-marker")) {
            // The extractor gets the stacked form of the current context together with this
            // handler's services.
            final TranscludedMacroDefinitionExtractor extractor =
                new TranscludedMacroDefinitionExtractor(i18n, user,
                    TransclusionContextCopyHelper.ensureStacked(
                        transclusionContext), creator,
                    xhtmlContent, fetcher, replacerCreator);
            final TranscludedMacroDefinitions extractedMacros =
                extractor.extract(macroDefinition);
            // Extracted definitions are appended as they come, without the removal pass used for
            // direct matches.
            macroDefinitions.addAll(extractedMacros);
          }
        }
      }
    }
  }

  /**
   * Fetches the marker or {@code null} if not defined.
   *
   * @param macroDefinition
   *          the macro definition to find the marker for.
   * @return the marker (the {@code id}, else the {@code title}) or
   *         {@code null} if not defined.
   */
  static public String fetchMarker(final MacroDefinition macroDefinition) {
    // The id parameter wins, and title is read only if id is null, empty or whitespace; e.g. id '
    // ' with title 'Intro' yields 'Intro', and with both unset the result is null.
    String id = macroDefinition.getParameter("id");
    if (StringUtils.isBlank(id)) {
      id = macroDefinition.getParameter("title");
    }
    return id;
  }

  public static String getTags(final MacroDefinition macroDefinition) {
    final String specifiedTags =
        macroDefinition.getParameter("tags");

    final String macroName = macroDefinition.getName();
    // Box macros always carry their default tag, placed after any given tags: tags 'a,b' on a box
    // macro with default tag d yield 'a,b, d'.
    if (AbstractBoxMacro.isBoxMacro(macroName)) {
      final String defaultTag = AbstractBoxMacro.getDefaultTag(macroName);
      if (StringUtils.isBlank(specifiedTags)) {
        return defaultTag;
      } else {
        return specifiedTags + ", " + defaultTag;
      }
    }

    // For other macros the parameter is returned as is, possibly null.
    return specifiedTags;
  }

  public static void addTags(final Set<String> tags,
      final MacroDefinition macroDefinition) {
    final String specifiedTags =
        macroDefinition.getParameter("tags");
    // Splits the given tags by comma and adds each one; blank input adds nothing.
    if (StringUtils.isNotBlank(specifiedTags)) {
      for (final String tag : Utils.splitByComma(specifiedTags)) {
        tags.add(tag);
      }
    }

    final String macroName = macroDefinition.getName();
    if (AbstractBoxMacro.isBoxMacro(macroName)) {
      final String defaultTag = AbstractBoxMacro.getDefaultTag(macroName);
      // Unlike getTags, the default tag is added only when no tags were given, so a box macro with
      // tags 'a,b' contributes a and b but not its default.
      if (StringUtils.isBlank(specifiedTags)) {
        tags.add(defaultTag);
      }
    }
  }

  /**
   * Fetches the marker or {@code null} if not defined.
   *
   * @param macroDefinition
   *          the macro definition to find the marker for.
   * @return the marker (the {@code id}, else the {@code title}) or
   *         {@code null} if not defined.
   */
  static String fetchMarker(final MacroDefinitionEntity macroDefinition) {
    // Same id-then-title rule as the MacroDefinition overload, applied to an entity.
    String id = macroDefinition.getParameter("id");
    if (StringUtils.isBlank(id)) {
      id = macroDefinition.getParameter("title");
    }
    return id;
  }

  static String getTags(final MacroDefinitionEntity macroDefinition) {
    final String specifiedTags =
        macroDefinition.getParameter("tags");

    final String macroName = macroDefinition.getName();
    // Mirrors the MacroDefinition overload, so entities and definitions yield the same tag
    // strings.
    if (AbstractBoxMacro.isBoxMacro(macroName)) {
      final String defaultTag = AbstractBoxMacro.getDefaultTag(macroName);
      if (StringUtils.isBlank(specifiedTags)) {
        return defaultTag;
      } else {
        return specifiedTags + ", " + defaultTag;
      }
    }

    return specifiedTags;
  }

  /**
   * Fetches the marker and adds it to given set.
   *
   * @param ids
   *          the set of all considered markers.
   * @param macroDefinition
   *          the macro definition to find the marker for.
   */
  static public void addMarker(final Set<String> ids,
      final MacroDefinition macroDefinition) {
    final String id = fetchMarker(macroDefinition);
    // Blank or null markers are skipped, and adding a duplicate leaves the set unchanged.
    if (StringUtils.isNotBlank(id)) {
      ids.add(id);
    }
  }

  /**
   * Checks if a macro is a marker macro or not.
   *
   * @param macroDefinition
   *          the macro definition to check.
   * @return {@code true} if the macro is a marker macro, {@code false}
   *         otherwise.
   */
  static public boolean
      isTransclusionMarker(final MacroDefinition macroDefinition) {
    return IdentifiedContentHandler.isTransclusionMarker(
        macroDefinition.getName());
  }

  /**
   * Checks if a macro is a transclusion macro or not.
   *
   * @param macroDefinition
   *          the macro definition to check.
   * @return {@code true} if the macro is a transclusion macro, {@code false}
   *         otherwise.
   */
  static public boolean
      isTransclusionMacro(final MacroDefinition macroDefinition) {
    // Fully qualified because the delegated class shares this class's simple name but lives in the
    // fragments package.
    return de.cytetix.projectdoc.atlassian.confluence.tools.fragments.TransclusionHandler
        .isTransclusionMacro(macroDefinition.getName());
  }
}
