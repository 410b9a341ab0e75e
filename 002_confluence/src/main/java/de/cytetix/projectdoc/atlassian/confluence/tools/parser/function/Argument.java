/*
 * Wraps the raw text of one argument as SimpleArgumentParser cut it out. The text is stored
 * unchanged, and toString returns it, which is how Arguments reads the value.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.parser.function;

public class Argument
{
  private final String specification;

  // --- construction --------------------------------------------------------

  private Argument(final String specification)
  {
    this.specification = specification;
  }

  public static Argument create(final String specification)
  {
    return new Argument(specification);
  }

  // --- object --------------------------------------------------------------

  @Override
  public String toString()
  {
    return specification;
  }
}
