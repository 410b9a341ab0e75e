/*
 * Collects transcluded macro definitions, possibly merged from several documents through either
 * addAll overload, in a list wrapped by Collections.synchronizedList so that single add, addAll,
 * size and get calls from several threads do not interleave. Entries keep insertion order, and
 * iterator and toString walk them in that order.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.transclude;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A synchronized list of transcluded macro definitions, possibly aggregated
 * from several documents.
 */
public class TranscludedMacroDefinitions implements
    Iterable<TranscludedMacroDefinition>
{
  // ********************************* Fields *********************************

  private final List<TranscludedMacroDefinition> macroDefinitions = Collections
      .synchronizedList(new ArrayList<TranscludedMacroDefinition>(32));

  // ****************************** Initializers ******************************

  public TranscludedMacroDefinitions()
  {
  }

  // ****************************** Inner Classes *****************************

  // ********************************* Methods ********************************

  public void add(final TranscludedMacroDefinition macroDefinition)
  {
    macroDefinitions.add(macroDefinition);
  }

  public void addAll(final List<TranscludedMacroDefinition> macroDefinitions)
  {
    this.macroDefinitions.addAll(macroDefinitions);
  }

  public boolean isEmpty()
  {
    return macroDefinitions.isEmpty();
  }

  public TranscludedMacroDefinition getFirst()
  {
    // Throws IndexOutOfBoundsException on an empty list, so callers should check isEmpty first.
    return macroDefinitions.get(0);
  }

  public int size()
  {
    return macroDefinitions.size();
  }

  public void addAll(final TranscludedMacroDefinitions macroDefinitions)
  {
    // Appends the other instance's entries after the existing ones, in their order; entries are
    // shared, not copied.
    this.macroDefinitions.addAll(macroDefinitions.macroDefinitions);
  }

  // **************************** Inherited Methods ***************************

  @Override
  public Iterator<TranscludedMacroDefinition> iterator()
  {
    return macroDefinitions.iterator();
  }

  @Override
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder(256);
    buffer.append("Transcluded macro definitions:");
    for (final TranscludedMacroDefinition macroDefinition : macroDefinitions)
    {
      // Each entry goes on its own line through its toString, which reports the page's space key,
      // title and id followed by the macro definition.
      buffer.append('\n').append(macroDefinition);
    }
    return buffer.toString();
  }

  // ******************************** Helpers *********************************

}
