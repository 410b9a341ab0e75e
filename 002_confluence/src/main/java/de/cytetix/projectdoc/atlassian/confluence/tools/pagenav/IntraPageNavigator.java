package de.cytetix.projectdoc.atlassian.confluence.tools.pagenav;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroDesc.MacroLevel;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.jsoup.nodes.Element;

/**
 * Allows to navigate inside the source page to determine the surrounding
 * (heading) macros to determine the level.
 */
public interface IntraPageNavigator {
  /**
   * The attribute name to set the current level of the macro.
   */
  String HTML_ATTR_NAME_LEVEL = "data-de-cytetix-projectdoc-level";

  /**
   * The attribute name to set the current level of the macro if fixed by a
   * parameter.
   */
  String HTML_ATTR_NAME_FIXED = "data-de-cytetix-projectdoc-level-fixed";

  /**
   * Fetches a macro description for the element with the provided locate as
   * key.
   * 
   * @param key
   *          the key to identify the macro in question.
   * @return the macro description, an empty description if the key does not
   *         locate a macro.
   */
  MacroDesc getMacroDescBy(final MacroLocator key);

  /**
   * Finds all child macros of the macro identified by the provided locator.
   *
   * @param locator
   *          the locator for a macro.
   * @return the list of child macro descriptions, possibly empty, never
   *         {@code null}.
   */
  List<MacroDesc> getChildMacros(final MacroLocator locator);

  /**
   * Finds all child macro IDs of the macro identified by the provided locator.
   *
   * @param locator
   *          the locator for a macro.
   * @return the set of child macro IDs, possibly empty, never {@code null}.
   */
  Set<String> getChildMacroIds(final MacroLocator locator);

  /**
   * Fetches a macro <em>key</em> to <em>locate a macro</em> later on.
   * 
   * @param context
   *          the context to fetch macro details from.
   * @return the key to identify a macro.
   */
  MacroLocator fetchMacroLocator(final ConversionContext context);

  /**
   * Determines if the macro with the provided locator has a parent with a
   * matching names.
   * 
   * @param locator
   *          the locator for a macro.
   * @param macroNames
   *          the names of parent to check for.
   * @return {@code true} if there is a parent with a matching name,
   *         {@code false} otherwise.
   */
  boolean hasParent(final MacroLocator locator,
      final String... macroNames);

  /**
   * Fetches a locator for a given macro definition.
   * <p>
   * The locator can be used to <em>retrieve</em> the element of an XHTML
   * <em>document</em> representing the macro to support functions like
   * extracting the source link to be later used for different macros like
   * 'chapter' or 'section'.
   * 
   * @param macroDefinition
   *          the definition of the macro to obtain the locator for.
   * @return the key to find details on the macro with the {@link #getMacroDescBy(MacroLocator)} method.
   */
  MacroLocator fetchMacroLocator(final MacroDefinition macroDefinition);

  /**
   * Remove child sections that have been transcluded from the provided list.
   *
   * @param macroDefinitions
   *          the list of transcluded macro definitions.
   * @param childrenMacroIdsToRemove
   *          the macro IDs to be removed from the list.
   */
  void removeSectionsFrom(
      final TranscludedMacroDefinitions macroDefinitions,
      final Set<String> childrenMacroIdsToRemove);

  /**
   * Remove child sections that have been transcluded from the provided list.
   *
   * @param macroDefinitions
   *          the list of transcluded macro definitions.
   * @param macroDefinition
   *          the definition of the parent macro. All children will be removed
   *          from the list of transcluded macro definition.
   */
  void removeSectionsFrom(
      final TranscludedMacroDefinitions macroDefinitions,
      final MacroDefinition macroDefinition);

  /**
   * Calculates the level of the location of the macro.
   *
   * @param parameters
   *          the parameters provided with the macro.
   * @param context
   *          the context of the conversion from Confluence Storage Format to
   *          XHTML.
   * @return the level of the macro.
   */
  MacroLevel calcLevel(Map<String, String> parameters,
      final ConversionContext context);

  /**
   * Calculates the <em>level</em> of the location of the macro.
   *
   * @param context
   *          the context of the conversion from Confluence Storage Format to
   *          XHTML.
   * @param levelString
   *          the level as a string; if it is not a valid level, the level is
   *          calculated from the context.
   * @return the <em>level</em> of the macro.
   */
  MacroLevel calcLevel(final ConversionContext context, final String levelString);

  /**
   * Calculates the level of the macro.
   *
   * @param conversionContext
   *          the context of the conversion from Confluence Storage Format to
   *          XHTML.
   * @return the level of the macro.
   */
  MacroLevel calcLevel(final ConversionContext conversionContext);

  /**
   * Fetches the cloned <em>document element</em> (the first element of the
   * document) of the fragment of an XHTML document that identifies the given
   * macro definition.
   *
   * @param macro
   *          the macro definition to identify the fragment.
   * @return the <em>cloned</em> document element of the fragment identified, or
   *         {@code null} if no macro can be identified.
   */
  Element fetchClonedFragmentBy(final MacroDefinition macro);

  /**
   * Fetches an XHTML fragment that identifies the given macro definition as a
   * string.
   *
   * @param macro
   *          the macro definition to identify the fragment.
   * @return the XHTML fragment identified, or {@code null} if no macro can be
   *         identified.
   */
  String fetchFragmentByAsString(final MacroDefinition macro);

  /**
   * Fetches the XHTML fragment as an element that identifies the given macro
   * definition.
   *
   * @param macro
   *          the macro definition to identify the fragment.
   * @return the XHTML fragment identified, or {@code null} if no macro can be
   *         identified.
   */
  Element fetchFragmentElementBy(final MacroDefinition macro);

  /**
   * Fetches the rich-text body of the given macro definition.
   *
   * @param macro
   *          the macro definition for which the rich-text body is requested.
   * @return the rich-text body of the provided macro definition or
   *         {@code null} if the macro can not be identified.
   */
  String fetchMacroBodyBy(MacroDefinition macro);

  /**
   * Finds all child macros of the macro identified by the provided locator.
   *
   * @param locator
   *          the locator for a macro.
   * @param macroNames
   *          the names of child macros to include in the returned list
   * @return the list of child macros, possibly empty, never {@code null}.
   */
  List<MacroDefinition> getChildMacros(final MacroLocator locator,
      String... macroNames);

  /**
   * Retrieve a parent of the given macro.
   *
   * @param locator
   *          the locator for the macro for which to return the parent.
   * @param macroNames
   *          the names of parent macros to return
   * @return the parent macro or {@code null} if the macro does not have a
   *         parent macro with one of the given names.
   */
  @Nullable
  MacroDefinition getParentMacro(MacroLocator locator,
      String... macroNames);
}
