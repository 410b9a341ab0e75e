/*
 * Builds a jsoup tree from a page's storage-format XHTML and answers questions about the macros in
 * it: where one sits, its nested macros, its nearest named ancestor, its body and its heading
 * level. Each instance indexes every element carrying an ac:macro-id once at construction, and all
 * lookups go through getMacroElementBy, which tries that ID first and falls back to a content hash
 * from HashCalculator. The static helpers keep one navigator per conversion under KEY, so the page
 * body is parsed once and later macros in the same render reuse it. Level calculation prefers an
 * explicit 1 to 6 level parameter and otherwise asks the macro's MacroDesc.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.pagenav;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupConfigurator;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupMacroDefinitionUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.jsoup.JSoupUtils;
import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.MacroDesc.MacroLevel;
import de.cytetix.projectdoc.atlassian.confluence.tools.properties.ProjectdocMacroContext;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinition;
import de.cytetix.projectdoc.atlassian.confluence.tools.transclude.TranscludedMacroDefinitions;
import de.cytetix.projectdoc.atlassian.confluence.util.CdataWorkaround;
import de.cytetix.projectdoc.atlassian.confluence.util.ProjectdocLoggingComponents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Navigates through an XHTML document.
 * <p>
 * The new concept is based on a feature for the storage format of macros in
 * Confluence. That is, each macro gets a unique <em>ID</em> attribute
 * {@code ac:macro-id}.
 * </p>
 * <p>
 * The ID stays there even when copying and pasting a macro. This allows to
 * track macros and their position inside the storage format hierarchy
 * uniquely.
 * </p>
 * TODO: The following points have to be taken care of:
 * <ol>
 * <li>Renamed page and section references that use macros like the 'source
 * link' macro may use the content of an included page. The reference to the
 * section may be old. Such reference has to be identified as a possible error.
 * <li>Once an area of a page is <em>moved</em> to another location, the macro
 * IDs are unique and intact, but the resulting 'source link' may still be
 * correct. Those references should be identified as possible errors as well.
 * </ol>
 */
public class JSoupIntraPageNavigator implements IntraPageNavigator {
  // ******************************* Constants ********************************

  public static final String KEY = IntraPageNavigator.class.getName();

  /**
   * The interface name is the property key, so every caller of fetchFrom, setTo and
   * provideIntraPageNavigator shares one cache slot per context.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(JSoupIntraPageNavigator.class);

  // ********************************* Fields *********************************

  /**
   * The document element to navigate through.
   *
   */
  private final Element elementOrDocument;

  /**
   * Holds macro elements by its {@code ac:macro-id}.
   */
  private final Map<String, Element> macroIndex = new HashMap<>();

  // ***************************** Constructors *******************************

  public JSoupIntraPageNavigator(final String documentAsString) {
    if (ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.isDebugEnabled()) {
      ProjectdocLoggingComponents.PERFORMANCE_JSOUP_LOG.debug(
          "Parsing document with JSoup (CDATA) for page navigator: {} characters",
          documentAsString.length());
    }
    // The page body is parsed through CdataWorkaround and then switched to XML parsing settings so
    // the ac: and ri: storage-format tags are kept as written.
    final CdataWorkaround cdataEscaped =
        new CdataWorkaround(documentAsString, false);

    final Document document = cdataEscaped.parse();
    JSoupConfigurator.configureXmlParsing(document);

    this.elementOrDocument = document;

    // The index must be built after the tree is set, because it is filled from that tree and never
    // updated later.
    initIndex();
  }

  /**
   * Uses the given element as it stands, without copying or reparsing it, so later changes to that
   * tree after indexing are not reflected in macroIndex.
   */
  public JSoupIntraPageNavigator(final Element element) {
    this.elementOrDocument = element;

    initIndex();
  }

  // ******************************* Methods **********************************

  private void initIndex() {
    // Collects every macro element at any depth. If two elements share an ID, the later one in
    // document order overwrites the earlier in the map.
    final Elements elements =
        elementOrDocument.getElementsByAttribute("ac:macro-id");
    for (final Element macro : elements) {
      final String id = macro.attr("ac:macro-id");
      if (id != null) {
        macroIndex.put(id, macro);
      }
    }
  }

  /**
   * Returns the navigator cached in the context, or parses the entity's body and caches the
   * result. Without an entity an empty document is parsed, so callers still get a navigator; it
   * simply finds no macros.
   */
  public static IntraPageNavigator fetchFrom(final ConversionContext context) {
    final Object instance = context.getProperty(KEY);

    final IntraPageNavigator navigator;
    if (!(instance instanceof IntraPageNavigator)) {
      final ContentEntityObject entity = context.getEntity();

      final String documentAsString;
      if (entity != null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Navigator NOT found in context for page '{}'.",
              entity.getId());
        }
        documentAsString = entity.getBodyAsString();
      } else {
        documentAsString = "";
      }
      navigator = fromString(documentAsString);

      // Storing the new navigator here lets later macros in the same conversion skip reparsing the
      // page.
      context.setProperty(KEY, navigator);
    } else {
      if (LOG.isDebugEnabled()) {
        final ContentEntityObject entity = context.getEntity();
        LOG.debug("Found navigator in context for page '{}'.",
            entity != null ? entity.getId() : "n/a");
      }

      navigator = (IntraPageNavigator) instance;
    }

    return navigator;
  }

  public static void setTo(final ConversionContext context,
      final IntraPageNavigator navigator) {
    context.setProperty(KEY, navigator);
  }

  public static IntraPageNavigator fromString(
      final String documentAsString) {
    final IntraPageNavigator navigator =
        new JSoupIntraPageNavigator(documentAsString);
    return navigator;
  }

  /**
   * Provides an intra page navigator from the context in the macro context.
   *
   * @param macroContext
   *          the context of the current macro.
   * @return the navigator or {@code null} if no page is present.
   */
  @Nullable
  public static IntraPageNavigator provideIntraPageNavigator(
      final ProjectdocMacroContext macroContext) {
    // Unlike fetchFrom, a missing entity yields null here, and the new navigator is stored through
    // the macro context rather than directly on the conversion context.
    final Object navigatorInstance = macroContext.getConversionContextProperty(KEY);

    final IntraPageNavigator navigator;
    if (!(navigatorInstance instanceof IntraPageNavigator)) {
      final ContentEntityObject entity = macroContext.getEntity();
      if (entity == null) {
        return null;
      }

      navigator = fromString(entity.getBodyAsString());
      macroContext.setProperty(KEY, navigator);
    } else {
      navigator = (IntraPageNavigator) navigatorInstance;
    }

    return navigator;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @CheckForNull
  public MacroDesc getMacroDescBy(final MacroLocator key) {
    // A missing document or locator is reported as an empty MacroDesc instead of null, so callers
    // can check isValid without a null test.
    if (elementOrDocument != null && key != null) {
      final Element element = getMacroElementBy(key);
      if (element == null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Macro not found by locator: {}", key);
        }
        return new MacroDesc(null);
      }

      final MacroDesc macroDesc = new MacroDesc(element);
      return macroDesc;
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No macro found with locator: {}", key);
      }
      return new MacroDesc(null);
    }
  }

  @CheckForNull
  private Element getMacroElementBy(final MacroLocator key) {
    if (key == null) {
      return null;
    }

    // Lookup runs in three stages: the prebuilt ID index, then a scan of the tree for the same ID,
    // then a hash match. The hash stage also runs when the locator has a blank ID or the ID is not
    // found.
    Element element = null;
    final String id = key.getId();
    if (StringUtils.isNotBlank(id)) {
      element = macroIndex.get(id);

      if (element == null) {
        final Elements elements = elementOrDocument.getElementsByAttributeValue(
            "ac:macro-id", id);
        element = elements.first();
      }
      if (LOG.isDebugEnabled() && element == null) {
        LOG.debug("Cannot find macro with locator's ID value ({}).", key);
      }
    }

    if (element == null) {
      element = fetchElementByHash(key);
      if (LOG.isDebugEnabled() && element != null) {
        LOG.debug("Found macro with locator's hash value ({}): {}", key,
            element.outerHtml());
      }
    }

    if (element == null && LOG.isDebugEnabled()) {
      LOG.debug("Cannot find macro with locator: {}", key);
    }

    return element;
  }

  private Element fetchElementByHash(final MacroLocator locator) {
    // Only elements with the locator's macro name are hashed. The first one whose hash matches
    // wins, so two macros with the same name and identifying parameters resolve to whichever comes
    // first in the document. The body never takes part in the hash, and for projectdoc- macros
    // level and show-title are left out as well.
    if (locator.getHash() != null) {
      final Elements elements = elementOrDocument.getElementsByAttributeValue(
          "ac:name", locator.getName());
      for (final Element element : elements) {
        final String elementHash = HashCalculator.calcHash(element);
        if (locator.matchesHash(elementHash)) {
          return element;
        }
      }
    }
    return null;
  }

  @Override
  public List<MacroDesc> getChildMacros(
      final MacroLocator locator) {
    final List<MacroDesc> childMacros = new ArrayList<>();

    if (elementOrDocument != null && locator != null) {
      final Element parent = getMacroElementBy(locator);
      if (parent == null) {
        return childMacros;
      }

      // The search covers nested macros at any depth, not only direct children, and each match
      // becomes its own MacroDesc in document order.
      final Elements children =
          parent.getElementsByAttribute("ac:macro-id");
      for (final Element child : children) {
        final MacroDesc desc = new MacroDesc(child);
        childMacros.add(desc);
      }
      return childMacros;
    } else {
      return childMacros;
    }
  }

  @Override
  public Set<String> getChildMacroIds(final MacroLocator locator) {
    final Set<String> childMacroIds = new HashSet<>();
    if (elementOrDocument != null && locator != null) {
      final Element parent = getMacroElementBy(locator);

      if (parent == null) {
        return childMacroIds;
      }

      // jsoup's attribute search starts with the element itself, which is why the parent is
      // skipped below. The set therefore holds only the macros nested inside it.
      final Elements children =
          parent.getElementsByAttribute("ac:macro-id");
      for (final Element child : children) {
        final String id = child.attr("ac:macro-id");
        if (id != null && child != parent) {
          childMacroIds.add(id);
        }
      }
      return childMacroIds;
    } else {
      return childMacroIds;
    }
  }

  @Override
  @CheckForNull
  public MacroLocator fetchMacroLocator(final ConversionContext context) {
    final MacroLocator locator = fetchMacroDefinitionLocator(context);
    return locator;
  }

  private static MacroLocator fetchMacroDefinitionLocator(
      final ConversionContext context) {
    // The renderer is expected to put the current macro's definition under this property; anything
    // else, including absence, yields a null locator.
    final Object instance = context.getProperty("macroDefinition");
    if (instance instanceof MacroDefinition) {
      final MacroDefinition macroDefinition = (MacroDefinition) instance;
      final MacroLocator locator = MacroLocator.from(macroDefinition);
      return locator;
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @CheckForNull
  public Element fetchClonedFragmentBy(final MacroDefinition macro) {
    final Element macroElement = fetchFragmentElementBy(macro);
    if (macroElement != null) {
      // A deep clone lets callers edit the fragment without altering the indexed tree, which other
      // lookups on this navigator still depend on.
      final Element clone = JSoupUtils.deepClone(macroElement);
      return clone;
    }

    return null;
  }

  @Override
  @CheckForNull
  public String fetchFragmentByAsString(final MacroDefinition macro) {
    final Element macroElement = fetchFragmentElementBy(macro);
    if (macroElement == null) {
      return null;
    }

    // outerHtml includes the macro's own tag, parameters and body, not just its inner content.
    return macroElement.outerHtml();
  }

  @Override
  @CheckForNull
  public Element fetchFragmentElementBy(final MacroDefinition macro) {
    final MacroLocator locator = fetchMacroLocator(macro);

    final Element macroElement = getMacroElementBy(locator);
    return macroElement;
  }

  @Override
  public String fetchMacroBodyBy(final MacroDefinition macro) {
    final Element macroElement = fetchFragmentElementBy(macro);
    if (macroElement != null) {
      // TODO how to get rich-text-body for a page included?

      final Elements macroBody =
          JSoupUtils.getChildElementsByTag(macroElement,
              "ac:rich-text-body");

      if (!macroBody.isEmpty()) {
        // Only the first rich-text body is used, and its inner HTML is returned without the
        // surrounding ac:rich-text-body tag. A macro with no such body, or one that cannot be
        // located, yields null.
        return macroBody.first().html();
      }
    }

    return null;
  }

  @Override
  public boolean hasParent(final MacroLocator locator,
      final String... macroNames) {
    final MacroDesc desc = getMacroDescBy(locator);
    if (desc != null) {
      // getMacroDescBy never returns null, so an unknown locator reaches hasParentMacro with an
      // empty description.
      return desc.hasParentMacro(macroNames);
    }
    return false;
  }

  @Override
  public List<MacroDefinition> getChildMacros(
      final MacroLocator locator, final String... macroNames) {
    final List<MacroDefinition> childMacros = new ArrayList<>();

    if (elementOrDocument != null && locator != null) {
      final Element parent = getMacroElementBy(locator);
      if (parent == null) {
        return childMacros;
      }

      // Nested macros at any depth are checked; the located macro itself is also returned when its
      // own name is among macroNames.
      final Elements children =
          parent.getElementsByAttribute("ac:macro-id");
      for (final Element child : children) {
        final String macroName = JSoupMacroDefinitionUtils.parseMacroName(child);
        if (isMacroNamed(macroName, macroNames)) {
          final MacroDefinition macroDefinition =
              JSoupMacroDefinitionUtils.create(child, macroName);
          childMacros.add(macroDefinition);
        }
      }
      return childMacros;
    } else {
      return childMacros;
    }
  }

  private boolean isMacroNamed(final String macroName,
      final String[] macroNames) {
    // With a null name or no names given this returns false, so an empty name list filters out
    // every element.
    if (macroName != null) {
      for (final String check : macroNames) {
        if (macroName.equals(check)) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  @Nullable
  public MacroDefinition getParentMacro(final MacroLocator locator,
      final String... macroNames) {
    // The walk begins with the parent, not the macro itself, and stops at the nearest ancestor
    // whose name matches; it returns null once the top of the tree is passed. An unknown locator
    // also yields null.
    Element element = getMacroElementBy(locator);
    while (element != null) {
      element = element.parent();
      if (element != null
          && isMacroNamed(JSoupMacroDefinitionUtils.parseMacroName(element),
              macroNames)) {
        final MacroDefinition macroDefinition =
            JSoupMacroDefinitionUtils.create(element);
        return macroDefinition;
      }
    }

    return null;
  }

  @Override
  public MacroLocator fetchMacroLocator(final MacroDefinition macroDefinition) {
    // The locator is built from the definition alone; whether it points to an element is decided
    // later in getMacroElementBy.
    return MacroLocator.from(macroDefinition);
  }

  @Override
  public MacroLevel calcLevel(final Map<String, String> parameters,
      final ConversionContext context) {
    // A missing level parameter gives null here, which sends calcLevel straight to the
    // context-based calculation.
    final String levelString =
        MacroUtils.getParameter(parameters, "level", null);
    return calcLevel(context, levelString);
  }

  @Override
  public MacroLevel calcLevel(final ConversionContext context,
      final String levelString) {
    if (levelString != null) {
      try {
        final int level = Integer.parseInt(levelString);
        // Only 1 to 6 count as an explicit level. For example "3" returns level 3 marked as fixed,
        // while "0", "7" or "abc" fall through to the level derived from the macro's position.
        if (level < 7 && level > 0) {
          return new MacroLevel(level, true);
        }
      } catch (final NumberFormatException e) {
        // ignore and go on
      }
    }

    return calcLevel(context);
  }

  @Override
  public MacroLevel calcLevel(final ConversionContext context) {
    final MacroLocator locator = fetchMacroLocator(context);
    if (LOG.isDebugEnabled()) {
      LOG.debug("CalcLevel for macroLocator=" + locator);
    }

    if (locator != null) {

      final MacroDesc macroDesc = getMacroDescBy(locator);
      // A locator that matches no element gives an invalid description, and the macro then starts
      // at level one instead of failing.
      final MacroLevel level =
          macroDesc != null && macroDesc.isValid() ? macroDesc
              .getMacroLevel() : MacroLevel.createLevelOne();
      if (LOG.isDebugEnabled()) {
        LOG.debug("Found level '" + level + "' for macro '" + macroDesc + "'.");
      }
      return level;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Starting with level one since no locator has been provided.");
    }
    // Without a macro definition in the context there is nothing to locate, so level one is the
    // default.
    return MacroLevel.createLevelOne();
  }

  @Override
  public void removeSectionsFrom(
      final TranscludedMacroDefinitions macroDefinitions,
      final Set<String> childrenMacroIdsToRemove) {
    // Removal goes through the iterator so the collection can shrink during the loop without a
    // ConcurrentModificationException. Definitions that have no macro ID are always kept.
    final Iterator<TranscludedMacroDefinition> i =
        macroDefinitions.iterator();
    while (i.hasNext()) {
      final TranscludedMacroDefinition macroDef = i.next();
      final Optional<MacroId> id = macroDef.getMacroIdentifier();
      if (id.isPresent()) {
        final String idAsAString = id.get().getId();
        if (childrenMacroIdsToRemove.contains(idAsAString)) {
          i.remove();
        }
      }
    }
  }

  @Override
  public void removeSectionsFrom(
      final TranscludedMacroDefinitions macroDefinitions,
      final MacroDefinition macroDefinition) {
    // An empty list needs no lookup, so the possibly costly search for the parent element is
    // skipped.
    if (macroDefinitions.isEmpty()) {
      return;
    }

    final MacroLocator locator = fetchMacroLocator(macroDefinition);

    // The parent's own ID is excluded from this set, so only its nested sections are removed and
    // the parent definition stays in the list.
    final Set<String> childMacroIds = getChildMacroIds(locator);
    if (!childMacroIds.isEmpty()) {
      removeSectionsFrom(macroDefinitions, childMacroIds);
    }
  }
}
