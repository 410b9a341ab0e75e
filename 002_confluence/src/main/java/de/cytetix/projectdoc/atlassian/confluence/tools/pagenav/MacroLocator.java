package de.cytetix.projectdoc.atlassian.confluence.tools.pagenav;

import com.atlassian.confluence.content.render.xhtml.storage.macro.MacroId;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores information about a macro necessary to identify the macro.
 *
 */
public final class MacroLocator
{
  // --- constants ------------------------------------------------------------

  /**
   * The logger for this class.
   */
  private static final Logger LOG = LoggerFactory.getLogger(MacroLocator.class);

  // --- members --------------------------------------------------------------

  /**
   * The name of the macro.
   */
  private final String name;

  /**
   * The optional id of the macro. This might be missing.
   */
  @Nullable
  private final String id;

  /**
   * The hash to identify the macro instance within the page.
   */
  private final String hash;

  // --- construction ---------------------------------------------------------

  /**
   * Default constructor.
   * 
   * @param name
   *          the name of the macro.
   * @param id
   *          the optional id of the macro.
   * @param hash
   *          the hash to identify the macro instance within the page.
   */
  private MacroLocator(final String name, @Nullable final String id, final String hash)
  {
    this.name = name;
    this.id = id;
    this.hash = hash;
  }

  // --- factory --------------------------------------------------------------

  /**
   * Creates a new macro locator with the given information.
   * 
   * @param name
   *          the name of the macro.
   * @param id
   *          the optional id of the macro.
   * @param hash
   *          the hash to identify the macro instance within the page.
   * @return the macro locator with the given information.
   */
  public static MacroLocator from(final String name, final @Nullable String id, final String hash)
  {
    return new MacroLocator(name, id, hash);
  }

  /**
   * Creates a macro locator based on the information in the macro definition.
   * 
   * @param macroDefinition
   *          the definition of the macro.
   * @return the new macro locator.
   */
  public static MacroLocator from(final MacroDefinition macroDefinition)
  {
    final String name = macroDefinition.getName();
    final String id = fetchId(macroDefinition);
    final String hash = HashCalculator.calcHash(macroDefinition);

    return new MacroLocator(name, id, hash);
  }

  @Nullable
  private static String fetchId(final MacroDefinition macroDefinition)
  {
    try
    {
      // The id is optional, so a locator may be built from the name and hash alone.
      final Optional<MacroId> macroIdOption = macroDefinition.getMacroIdentifier();
      if (macroIdOption.isPresent())
      {
        final MacroId macroIdInstance = macroIdOption.get();
        final String macroId = macroIdInstance.getId();
        return macroId;
      }
      else
      {
        if (LOG.isDebugEnabled())
        {
          LOG.debug("Cannot find macro ID in macro definition: {}", macroDefinition);
        }
      }
    }
    catch (final NoSuchMethodError e)
    {
      // MacroDefinition#getMacroIdentifier is not available in this Confluence version.
    }

    return null;
  }

  // --- get&set --------------------------------------------------------------

  /**
   * Returns the name of the macro.
   * 
   * @return the name of the macro.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns the optional id of the macro.
   * 
   * @return the optional id of the macro.
   */
  @CheckForNull
  public String getId()
  {
    return id;
  }

  /**
   * Returns the hash to identify the macro instance within the page.
   * 
   * @return the hash to identify the macro instance within the page.
   */
  public String getHash()
  {
    return hash;
  }

  // --- manipulation ---------------------------------------------------------

  /**
   * Checks if the given hash matches the hash of this locator.
   * 
   * @param hash
   *          the other hash value to compare to.
   * @return {@code true} if they are equal.
   */
  @SuppressFBWarnings(value="SECUHE", justification="No security issue")
  public boolean matchesHash(final String hash)
  {
    // A null argument yields false; this locator's own hash must not be null.
    return this.hash.equals(hash);
  }

  // --- object basics --------------------------------------------------------

  @Override
  public String toString()
  {
    return "id=" + id + ", hash=" + hash;
  }
}
