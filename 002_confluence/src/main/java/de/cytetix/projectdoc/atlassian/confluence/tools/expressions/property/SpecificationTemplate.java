/*
 * A mutable working copy of an expression string that also keeps the original text, so markers can
 * rewrite it in place and it can be restored. Reads through CharSequence and toString see the
 * working copy. replace edits that copy and appends the result to a protocol, which printProtocol
 * writes out one entry per line.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.expressions.property;

import java.util.ArrayList;
import java.util.List;

final class SpecificationTemplate implements CharSequence
{
  private final String specification;

  private StringBuilder specificationCopy;

  /** Records the original specification and each state after a replacement. */
  private final List<String> protocol = new ArrayList<String>();

  private SpecificationTemplate(final String specification)
  {
    this.specification = specification;
    this.specificationCopy = new StringBuilder(specification);

    protocol.add(specification);
  }

  static SpecificationTemplate create(final String specification)
  {
    return new SpecificationTemplate(specification);
  }

  @Override
  public int length()
  {
    return specificationCopy.length();
  }

  @Override
  public char charAt(final int index)
  {
    return specificationCopy.charAt(index);
  }

  @Override
  public CharSequence subSequence(final int start, final int end)
  {
    return specificationCopy.subSequence(start, end);
  }

  void reset()
  {
    // Only the working copy is restored; the protocol keeps its entries, so after a reset it still
    // lists states from earlier replacements.
    specificationCopy = new StringBuilder(specification);
  }

  public void replace(final int start, final int end, final String str)
  {
    protocol.add(specificationCopy.replace(start, end, str).toString());
  }

  public void printProtocol(final StringBuilder buffer)
  {
    for (final String line : protocol)
    {
      buffer.append('\n').append(line);
    }
  }

  @Override
  public String toString()
  {
    return specificationCopy.toString();
  }
}
