/*
 * Result of one refresh phase: an overall status, a summary message, per-page records and an
 * optional progress meter. success, warn and fail each append a record and can only move the
 * status from SUCCESS to WARN to FAIL, never back. increment adds steps to the meter and updates
 * its percentage; without a meter it only validates the amount. toString renders status, message
 * and records as JSON-style text.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec;

import com.atlassian.confluence.pages.Page;
import com.atlassian.core.util.ProgressMeter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhaseExecutionReport {
  private static final transient Logger LOG =
      LoggerFactory.getLogger(PhaseExecutionReport.class);

  public enum Status {
    SUCCESS, WARN, FAIL;
  }

  /**
   * Outcome for one page; the space key and title are captured as a string when the record is
   * created.
   */
  public static final class Record {
    private final long pageId;
    private final String pageReference;
    private final Status status;
    @Nullable
    private final String message;

    private Record(final Page page, final Status status,
        @Nullable final String message) {
      pageId = page.getId();
      pageReference = page.getSpaceKey() + '.' + page.getDisplayTitle();
      this.status = status;
      this.message = message;
    }

    @Override
    public String toString() {
      return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
          .append("pageId", pageId).append("pageReference", pageReference)
          .append("status", status).append("message", message).toString();
    }
  }

  @Nullable
  private final transient ProgressMeter progress;

  /**
   * Starts at SUCCESS, so a report with no warn or fail calls counts as successful even if no page
   * was processed.
   */
  private Status status = Status.SUCCESS;

  /**
   * Null until setMessage is called; AbstractPhaseExecution.execute sets it after its loop.
   */
  private String message;

  private final List<Record> records;

  public PhaseExecutionReport() {
    this(null);
  }

  public PhaseExecutionReport(@Nullable final ProgressMeter progress) {
    // 10 is only the initial list capacity; more records still fit.
    this(progress, 10);
  }

  public PhaseExecutionReport(final int recordCapacity) {
    this(null, recordCapacity);
  }

  public PhaseExecutionReport(@Nullable final ProgressMeter progress,
      final int recordCapacity) {
    this.progress = progress;
    records = new ArrayList<Record>(recordCapacity);
  }

  public Status getStatus() {
    return status;
  }

  public boolean isSuccess() {
    return status == Status.SUCCESS;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(final String message) {
    this.message = message;
  }

  public void success(final Page page) {
    if (progress != null) {
      // The meter status prefix marks the outcome: + for success, ! for a warning, - for a
      // failure, followed by space key and title.
      progress.setStatus("+" + page.getSpaceKey() + "." + page.getDisplayTitle());
    }
    records.add(new Record(page, Status.SUCCESS, null));
  }

  public void warn(final Page page, final String message) {
    if (progress != null) {
      progress.setStatus("!" + page.getSpaceKey() + "." + page.getDisplayTitle()
          + ": " + message);
    }
    records.add(new Record(page, Status.WARN, message));
    // A warning never overrides an earlier failure; only SUCCESS is lowered to WARN.
    if (status == Status.SUCCESS) {
      status = Status.WARN;
    }
  }

  public void fail(final Page page, final String message) {
    if (progress != null) {
      progress.setStatus("-" + page.getSpaceKey() + "." + page.getDisplayTitle()
          + ": " + message);
    }
    records.add(new Record(page, Status.FAIL, message));
    if (status != Status.FAIL) {
      status = Status.FAIL;
    }
  }

  public void increment(@Nullable final String message) {
    increment(1, message);
  }

  public void increment(final int increment, @Nullable final String message)
      throws IllegalArgumentException {
    // Negative amounts are rejected even without a meter. Zero is allowed and only recomputes the
    // percentage.
    if (increment < 0) {
      throw new IllegalArgumentException(
          "Increment must not be smaller than zero.");
    }
    if (progress != null) {
      final int totalCount = progress.getTotal();
      // With 40 of 200 steps done and an increment of 10, the count becomes 50 and the percentage
      // is set from 50 of 200.
      final int currentCount = progress.getCurrentCount() + increment;
      progress.setCurrentCount(currentCount);
      progress.setPercentage(currentCount, totalCount);

      if (LOG.isDebugEnabled()) {
        final String status = progress.getStatus();
        // The meter's last status text becomes the prefix when it is not blank, giving for example
        // "+KEY.Title: Completed 50 of 200 steps."
        LOG.debug("{}Completed {} of {} steps{}",
            StringUtils.isNotBlank(status) ? status + ": " : "", currentCount,
            totalCount, message != null ? ": " + message : ".");
      }
    }
  }

  //
  // Object
  //

  @Override
  public String toString() {
    // Each record appears through its own JSON-style toString.
    return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
        .append("status", status).append("message", message)
        .append("records", records).toString();
  }

}
