/*
 * Package-private page iterator that adds a reinit() operation.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source;

import com.atlassian.confluence.pages.Page;

import java.util.Iterator;

interface PageIdIterator extends Iterator<Page>
{
  void reinit();
}
