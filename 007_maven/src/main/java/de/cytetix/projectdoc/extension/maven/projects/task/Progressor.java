package de.cytetix.projectdoc.extension.maven.projects.task;

import com.atlassian.core.util.ProgressMeter;

import de.cytetix.projectdoc.atlassian.confluence.ProjectDocContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to coordinate updates to a progress meter for long-running tasks
 * in Confluence.
 */
public class Progressor
{
  // ********************************* Fields *********************************

  // --- members --------------------------------------------------------------

  /**
   * Reference to the logging service.
   */
  private static final Logger LOG = LoggerFactory.getLogger(Progressor.class);

  /**
   * The key for the progress meter in the context.
   */
  public static final String CONFLUENCE_PROGRESS_METER_KEY =
      "de.cytetix.projectdoc.extension.maven.projects.task.progress-meter";

  /**
   * The key of the progressor object itself in the context.
   */
  public static final String KEY =
      "de.cytetix.projectdoc.extension.maven.projects.task.progressor";

  /**
   * The meter to update.
   */
  private final ProgressMeter progress;

  private final int totalSteps;

  /**
   * The number of items processed so far; it only ever increases.
   */
  private int counter;

  private String context;

  private String subcontext;

  // ****************************** Initializer *******************************

  /**
   * Default constructor.
   * <p>
   * NOTE: The Progressor is in an undefined state after initialization by this
   * constructor.
   * </p>
   */
  private Progressor()
  {
    progress = null;
    totalSteps = 0;
  }

  /**
   * Initializes the progressor from a {@link ProjectDocContext}.
   *
   * @param context
   *          the context to read from and to store the progressor in.
   * @param progressSupplies
   *          the supplier to determine the total steps to be processed.
   */
  public Progressor(final ProjectDocContext context,
      final ProgressSupply... progressSupplies)
  {
    this.progress =
        (ProgressMeter) context.get(CONFLUENCE_PROGRESS_METER_KEY);

    // The progressor registers itself in the context only when a progress meter is present there.
    if (progress != null)
    {
      this.totalSteps = calcMaxSteps(progressSupplies);

      progress.setTotalObjects(totalSteps);
      context.put(KEY, this);
    }
    else
    {
      this.totalSteps = 0;
    }
  }

  // ****************************** Inner Classes *****************************

  private static int calcMaxSteps(final ProgressSupply[] progressSupplies)
  {
    // The steps of all supplies are summed, so supplies of 3 and 5 steps give a total of 8.
    int steps = 0;
    for (final ProgressSupply supply : progressSupplies)
    {
      steps += supply.getTotalSteps();
    }

    return steps;
  }

  /**
   * Returns the existing progressor if present; an empty implementation
   * otherwise.
   *
   * @param progressor
   *          the {@link Progressor} model object.
   * @return the progressor itself if it is not {@code null}; or an empty
   *         implementation that performs no action for any of its methods.
   */
  public static Progressor delegate(final Progressor progressor)
  {
    if (progressor != null)
    {
      return progressor;
    }

    // The no-op instance is built by the private constructor, so its meter is null and its total
    // is 0.
    return new Progressor()
    {
      @Override
      public void setContext(final String context)
      {
      }

      @Override
      public void setSubcontext(final String subcontext)
      {
      }

      @Override
      public void nextItem(final String item)
      {
      }
    };
  }

  // *********************************** API **********************************

  // --- get&set --------------------------------------------------------------

  /**
   * Sets the context of the progressor.
   * <p>
   * Resets the subcontext
   * </p>
   *
   * @param context
   *          the context for all steps until another context is set.
   */
  public void setContext(final String context)
  {
    // Setting a new context discards the previous subcontext, which carried the old context as its
    // prefix.
    this.context = context;
    this.subcontext = null;
  }

  /**
   * Sets the subcontext of the progressor which is added to the context.
   *
   * @param subcontext
   *          the subcontext to further discern a step.
   */
  public void setSubcontext(final String subcontext)
  {
    if (subcontext != null)
    {
      // The subcontext is stored already prefixed with the current context, for example context
      // "Modules" and subcontext "core" give "Modules / core".
      this.subcontext = (context != null ? context + " / " : "") + subcontext;
    }
    else
    {
      this.subcontext = null;
    }
  }

  // --- to string ------------------------------------------------------------

  // --- business -------------------------------------------------------------

  public void nextItem(final String item)
  {
    // The status prefix prefers the combined subcontext, then the context alone, else no prefix.
    final String intro = subcontext != null ? (subcontext + ": ")
        : (context != null ? context + ": " : "");
    final String status = intro + item;

    increment(status);
  }

  private void increment(final String status)
  {
    counter++;

    // Without a progress meter only the counter advances, so an unmetered run does nothing
    // visible.
    if (progress != null)
    {
      progress.setCurrentCount(counter);
      // If totalSteps is 0, the percentage is passed a zero total; this happens whenever no
      // supplies are given.
      progress.setPercentage(counter, totalSteps);
      progress.setStatus(status);

      if (LOG.isDebugEnabled())
      {
        final String message = progress.getStatus() + ": "
            + progress.getCurrentCount() + " / " + progress.getTotal() + " = "
            + progress.getPercentageComplete();
        LOG.debug(message);
      }
    }
  }

  // ****************************** Inner Classes *****************************

}
