package de.cytetix.projectdoc.atlassian.confluence.upgrade;

import com.atlassian.sal.api.message.Message;

import java.io.Serializable;

/**
 * Reports the outcome of an upgrade task: the message key with the name of the upgrade process as
 * its argument, and the localized text.
 */
public class ProjectdocUpgradeMessage implements Message {
  // ********************************* Fields *********************************

  private final String text;

  private final String key;

  private final String processName;

  // ****************************** Constructors ******************************

  public ProjectdocUpgradeMessage(final String text, final String key,
      final String processName) {
    this.text = text;
    this.key = key;
    this.processName = processName;
  }

  // ********************************* Methods ********************************

  public String getKey() {
    return key;
  }

  public Serializable[] getArguments() {
    // Builds a new array on each call, with the process name as the single argument for the
    // message key.
    return new Serializable[] {processName};
  }

  /**
   * Returns the localized text.
   */
  @Override
  public String toString() {
    return text;
  }
}
