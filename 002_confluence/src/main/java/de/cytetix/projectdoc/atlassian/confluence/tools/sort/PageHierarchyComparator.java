/*
 * Common comparator type for documents, implemented by the materializing and both on-the-fly page
 * comparators.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.sort;

import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.Comparator;

public interface PageHierarchyComparator
  extends Comparator<PropertiesDocument>
{
  // reuse base type.
}
