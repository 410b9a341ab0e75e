package de.cytetix.projectdoc.atlassian.confluence.tools.pagenav;

import com.atlassian.confluence.xhtml.api.MacroDefinition;

import de.cytetix.projectdoc.atlassian.confluence.tools.pagenav.util.PageReference;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates the hash value for macro fragments and therefore is used to
 * <em>identify a macro</em> fragment, e, g. for the section link macros.
 */
class HashCalculator {
  // ********************************* Class **********************************

  /**
   * An XHTML fragment of a {@link Macro}.
   */
  private static final class Macro {
    /**
     * Empty when the source supplies no name, so the hash input never contains "null".
     */
    private final String name;

    /**
     * Sorted by parameter name so the hash does not depend on the order the parameters appear in
     * the source.
     */
    private final Map<String, String> parameters = new TreeMap<>();

    /**
     * Always empty: the rich-text body is never read, so the body branch of the hash input is
     * never taken.
     */
    @SuppressFBWarnings("SS_SHOULD_BE_STATIC")
    private final String body = "";

    private Macro(final String name) {
      this.name = name != null ? name : "";
    }

    /**
     * Converts a macro fragment element into a macro that holds parameter and
     * body values.
     * 
     * @param element
     *          the element that represents a full macro XHTML fragment.
     * @return the converted macro holding name, parameters and body.
     */
    private static Macro toMacro(final Element element) {
      // An element without this attribute yields an empty name.
      final String name = element.attr("ac:name");
      final Macro macro = new Macro(name);

      for (final Element child : element.children()) {
        final String tagName = child.tagName();
        // Only direct children are looked at; a parameter with a duplicate name overwrites the
        // earlier one.
        if ("ac:parameter".equals(tagName)) {
          final String paramName = child.attr("ac:name");
          final String paramValue = calcValue(child);
          macro.parameters.put(paramName, paramValue);
        } else if ("ac:rich-text-body".equals(tagName)) {
          // the body is not part of the hash
        }
      }

      return macro;
    }

    /**
     * Determines the value of a macro parameter represented by the provided
     * element.
     * 
     * @param element
     *          the element holding the parameter value.
     * @return the value as a string.
     */
    private static String calcValue(final Element element) {
      // A value with child markup may be a page reference; rendering it through the reference
      // gives the same text as the definition side rather than raw markup.
      if (!element.children().isEmpty()) {
        final PageReference reference = PageReference.fromString(element);
        if (reference != null) {
          return reference.toString();
        }
      }
      // Plain parameters contribute their unescaped inner HTML, matching the raw definition value.
      return Parser.unescapeEntities(element.html(), false);
    }

    /**
     * Converts a macro definition into a macro that holds parameter and body
     * values.
     * 
     * @param macroDefinition
     *          the macro definition holding all details on the macro.
     * @return the converted macro holding name, parameters and body.
     */
    public static Macro toMacro(final MacroDefinition macroDefinition) {
      final Macro macro = new Macro(macroDefinition.getName());

      // Copied into a sorted set so parameters are read in name order; the TreeMap would sort them
      // anyway.
      final Set<String> paramNames =
          new TreeSet<>(macroDefinition.getParameters().keySet());
      for (final String name : paramNames) {
        // A parameter whose value is null is stored as null and hashes as the text "null".
        final String value = macroDefinition.getParameter(name);
        macro.parameters.put(name, value);
      }

      return macro;
    }
  }

  // ******************************* Constants ********************************

  private static final Logger LOG =
      LoggerFactory.getLogger(HashCalculator.class);

  // ***************************** Constructors *******************************

  private HashCalculator() {
    // avoid creation.
  }

  // ******************************* Methods **********************************

  public static String calcHash(final MacroDefinition macroDefinition) {
    final Macro macro = Macro.toMacro(macroDefinition);
    return calcHash(macro);
  }

  public static String calcHash(final Element element) {
    final Macro macro = Macro.toMacro(element);
    return calcHash(macro);
  }

  /**
   * A hash of the macro.
   * <p>
   * The hash consists of the following built string:
   * <ul>
   * <li>Macro name as PCDATA.
   * <li>Macro parameters in their value as PCDATA ordered by parameter name.
   * <li>Macro body as XHTML source.
   * </ul>
   *
   * @param macro
   *          the macro to calculate the hash value for.
   * @return the hash of the macro.
   */
  @SuppressFBWarnings(
      value = "SECMD5",
      justification = "MD5 is not meant for security, but a simple hash function.")
  private static String calcHash(final Macro macro) {
    // The input is built as "name key=value key=value ...", for example "section title=Intro" for
    // a macro named section with one title parameter.
    final StringBuilder buffer = new StringBuilder(2048);
    buffer.append(macro.name);

    for (final Map.Entry<String, String> entry : macro.parameters.entrySet()) {
      final String key = entry.getKey();

      // Parameters that only describe presentation are left out, so changing them keeps the macro
      // identifiable.
      if (identifiesMacro(macro, key)) {
        buffer.append(' ').append(key).append('=').append(entry.getValue());
      }
    }

    // Never true while the body stays empty; kept so a body would be appended after all
    // parameters.
    if (StringUtils.isNotBlank(macro.body)) {
      buffer.append(" MACRO_BODY=").append(macro.body);
    }

    final String source = buffer.toString();
    // MD5 here only gives a short, stable identifier for comparing fragments; both conversion
    // paths must build the same input or lookups by hash fail.
    final String hash = DigestUtils.md5Hex(source);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Hash {}: {}", hash, source);
    }

    return hash;
  }

  private static boolean identifiesMacro(final Macro macro, final String key) {
    // For macros whose name starts with "projectdoc-", "level" and "show-title" are excluded;
    // every parameter counts for other macros.
    return !macro.name.startsWith("projectdoc-")
        || !("level".equals(key) || "show-title".equals(key));
  }
}
