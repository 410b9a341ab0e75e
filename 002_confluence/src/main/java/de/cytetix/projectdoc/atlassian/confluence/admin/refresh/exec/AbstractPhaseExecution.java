/*
 * Base for refresh phases, holding a name, an i18n bean, a progress report and a page iterator.
 * execute walks every page of the iterator, hands each to the subclass's execute(Page), counts
 * them and stores a localized count message in the report. The protected increment helpers advance
 * the report's progress by the phase weight, which is 1 unless a subclass overrides getWeight.
 * Subclasses call these helpers as they finish work.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.util.i18n.I18NBean;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.page.PageUtils;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPhaseExecution implements PhaseExecution {
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractPhaseExecution.class);

  protected final I18NBean i18n;
  protected final String name;

  protected final PhaseExecutionReport report;
  protected final ConfluencePageIterator pages;

  protected AbstractPhaseExecution(final String name,
      final ConfluencePageIterator pages, final I18NBean i18n) {
    // Gets a fresh report without a progress meter.
    this(i18n, name, new PhaseExecutionReport(), pages);
  }

  protected AbstractPhaseExecution(final String name,
      final PhaseExecutionReport report, final I18NBean i18n) {
    // Uses the empty iterator, so execute() processes no pages and reports a count of zero; only
    // execute(Page) does real work for such a phase.
    this(i18n, name, report, ConfluencePageIterator.EMPTY);
  }

  protected AbstractPhaseExecution(final I18NBean i18n, final String name,
      final PhaseExecutionReport report, final ConfluencePageIterator pages) {
    this.i18n = i18n;

    this.name = name;
    // A null report or iterator is replaced by a default, so later code needs no null checks.
    this.report = report != null ? report : new PhaseExecutionReport();

    this.pages = pages != null ? pages : ConfluencePageIterator.EMPTY;
  }

  //
  // Access
  //

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int getWeight() {
    return 1;
  }

  //
  // Operations
  //

  @Override
  public PhaseExecutionReport execute() {
    int counter = 0;
    for (final Page page : pages) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("  ... processing page {}.{} ({}) forward ...",
            page.getSpaceKey(), page.getDisplayTitle(), page.getIdAsString());
      }
      // The report returned for the single page is discarded; only this phase's own report is
      // returned.
      execute(page);
      counter++;
    }

    // Built after the loop, so it carries the final count (zero for an empty iterator). It
    // replaces any message set earlier on the report.
    final String message = i18n.getText(
        "de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.successfullyProcessedPages",
        new Object[] {counter});

    report.setMessage(message);
    return report;
  }

  //
  // Helper
  //

  protected int increment(final Page page) {
    final int weight = getWeight();
    // A weight of zero or less skips the report update but is still returned to the caller.
    if (weight > 0) {
      final String message = PageUtils.toReferenceString(page);
      report.increment(weight, message);
    }
    return weight;
  }

  protected int increment(@Nullable final String message) {
    final int weight = getWeight();
    if (weight > 0) {
      report.increment(weight, message);
    }
    return weight;
  }

  protected int incrementComplete(final int pagesCount) {
    final int weight = getWeight();
    if (weight > 0) {
      // Advances in one step by weight times count; with weight 2 and 5 pages the meter moves by
      // 10 and 10 is returned. Without a positive weight, the weight itself is returned rather
      // than a product.
      final int increment = weight * pagesCount;
      report.increment(increment, null);
      return increment;
    }
    return weight;
  }

  /**
   * Advances by the given amount regardless of weight; a negative amount makes the report throw
   * IllegalArgumentException.
   */
  protected void incrementFragment(final int increment, final Page page) {
    final String message = PageUtils.toReferenceString(page);
    report.increment(increment, message);
  }

  protected void incrementFragment(final int increment,
      @Nullable final String message) {
    report.increment(increment, message);
  }
}
