package de.cytetix.projectdoc.atlassian.confluence.document;

import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyCleaner;
import de.cytetix.projectdoc.atlassian.confluence.util.HtmlUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Project Documentation properties control how
 * properties are interpreted.</p>
 * 
 * 
 */
public final class PropertyControls implements Serializable
{
  // ********************************* Constants ******************************

  /** Hard set serial version UID to allow transparent change of source code. */
  private static final long serialVersionUID = 2L;

  /**
   * The key word for controls to hide properties where they represent metadata.
   */
  public static final String HIDE = "hide";

  /**
   * The key word for controls to display properties that was hidden otherwise.
   */
  public static final String SHOW = "show";

  /**
   * The key word for controls to make properties mandatory.
   */
  public static final String MANDATORY = "mandatory";

  /**
   * The key word for controls to mark that the property will be ignored by
   * indexing.
   */
  public static final String NOINDEX = "noindex";

  /**
   * The key word for controls to mark the content of this property to be not
   * cached by render cache.
   */
  public static final String NO_RENDER_CACHE = "no-render-cache";

  /**
   * The key word for controls to mark the property as artificial, meaning that
   * its value is supplied by projectdoc independently by the document content.
   */
  public static final String ARTIFICIAL = "artificial";

  /**
   * The key word for controls to mark the property as delegate property to
   * delegate the information to another project page.
   */
  public static final String DELEGATE = "delegate";

  /**
   * The key word for controls to mark the property as delegated to be supplied
   * by a different property of a different page.
   */
  public static final String DELEGATED = "delegated";

  /**
   * The key word for controls to mark this property to be exportable by
   * projectdoc's exchange functionality.
   */
  public static final String EXPORT = "export";

  /**
   * The key word for controls to mark the property as supply property to
   * deliver information to another project page.
   */
  public static final String SUPPLY = "supply";

  /**
   * The key word for controls to mark the property as supplied to be filled by
   * a different property of a different page.
   */
  public static final String SUPPLIED = "supplied";

  /**
   * The key word for controls to mark the property as not supplied by a
   * different property of a different page.
   */
  public static final String UNSUPPLIED = "unsupplied";

  /**
   * The key word for controls to mark that the property shall be exported in
   * the list of properties from a space.
   */
  public static final String EXPORT_SCHEMA = "export-schema";

  /**
   * The key word for controls to mark that the property shall be seen as a
   * block tile and hence will be render at the end of the document.
   */
  public static final String IS_BLOCK = "is-block";

  /**
   * The key word for controls to mark that the property shall contribute to the
   * content of the document, hence other properties might use it when that use
   * the information of the {@link ProjectdocDocument#getTemplateInstance()
   * template instance} of the document.
   */
  public static final String IS_NO_TEMPLATE = "is-no-template";

  /**
   * The key word for controls to mark that the property shall be seen as a
   * single value property.
   */
  public static final String IS_SINGLE_VALUE = "is-single-value";

  /**
   * The key word for controls to mark that the property shall be preserved when
   * updating the schema of a document.
   */
  public static final String PRESERVE = "preserve";

  /**
   * The key word for controls to separate values on rendering as HTML.
   */
  public static final String VALUE_SEPARATOR = "value-separator";

  // ***************************** Inner Classes ******************************

  /**
   * A read-only access to the property controls held by an instance of
   * {@link PropertyControls}. Each call to {@link PropertyControls#createReadOnly()}
   * creates a fresh wrapper.
   *
   */
  public interface ReadOnlyControls {
    /**
     * Tests if the controls contain the specified parameter.
     *
     * @param control
     *          the control key entry to check for existence.
     * @return {@code true} if the control was found, {@code false} otherwise.
     */
    boolean hasControl(final String control);


    /**
     * Returns a list of all controls.
     *
     * @return a list of all controls.
     */
    Set<String> getControls();

    /**
     * Returns a {@link Map map} of all controls that where provided as key and
     * value pairs, e.g. <code>category=Architecture</code>.
     *
     * @return a {@link Map map} of all mapped controls.
     */
    Map<String, String> getMappedControls();
  }

  /**
   * Copies are returned on each read, so callers cannot change the wrapped controls; changes to
   * the wrapped instance after wrapping still show in later reads.
   */
  private static class ReadOnly implements ReadOnlyControls {
    private final PropertyControls delegate;

    private ReadOnly(final PropertyControls delegate) {
      this.delegate = delegate;
    }

    @Override
    public boolean hasControl(final String control) {
      return delegate.hasControl(control);
    }

    @Override
    public Set<String> getControls() {
      return new LinkedHashSet<>(delegate.controls);
    }

    @Override
    public Map<String, String> getMappedControls() {
      return new HashMap<>(delegate.mappedControls);
    }
  }

  // ********************************* Fields *********************************

  /**
   * The available controls.
   */
  private final Set<String> controls = new LinkedHashSet<String>();

  /**
   * A mapped control that allows assignments with a key [=value].
   *
   * @see #controls
   */
  private final Map<String, String> mappedControls =
      new HashMap<String, String>();

  // ****************************** Initializers ******************************

  /**
   * Default constructor.
   */
  public PropertyControls()
  {

  }

  /**
   * Convenience constructor to initialize the object with a set of controls.
   *
   * @param controls
   *          the string representation with the controls to add.
   */
  public PropertyControls(final String controls)
  {
    addControlsIntern(controls);
  }

  private void addControlsIntern(final String controls)
  {
    // Blank input adds nothing. HTML-looking input is first reduced by the cleaner, and if nothing
    // remains no control is added.
    if (StringUtils.isNotBlank(controls))
    {
      final String cleaned;
      if(HtmlUtils.isHtmlQuickHeuristic(controls)) {
        final PropertyCleaner cleaner = new PropertyCleaner();
        cleaned = cleaner.cleanPropertyControls(controls);

        if(StringUtils.isBlank(cleaned)) {
          return;
        }
      } else {
        cleaned = controls;
      }

      // Each element is either a plain key or a key=value assignment; for assignments only the key
      // goes into the set and the value into the mapped controls, so "category=Architecture" adds
      // "category" with value "Architecture".
      final String[] elements =
          Utils.SPLIT_PATTERN.split(Utils.trim(cleaned));
      for (final String control : elements)
      {
        final Utils.Assignment assignment = addAssignmentControl(control);
        if (assignment == null)
        {
          this.controls.add(control);
        }
        else
        {
          this.controls.add(assignment.getId());
        }
      }
    }
  }

  /**
   * Removal splits assignments, so removing "key=value" drops the key from the set and its value
   * from the mapped controls.
   */
  private void removeControlsIntern(final String controls)
  {
    if (StringUtils.isNotBlank(controls))
    {
      final String[] elements =
          Utils.SPLIT_PATTERN.split(Utils.trim(controls));
      for (final String control : elements)
      {
        final Utils.Assignment assignment = Utils.splitAssignmentOrNull(control);
        if (assignment == null)
        {
          this.controls.remove(control);
        }
        else
        {
          this.controls.remove(assignment.getId());
          mappedControls.remove(assignment.getId());
        }
      }
    }
  }

  private Utils.Assignment addAssignmentControl(final String control)
  {
    final Utils.Assignment assignment = Utils.splitAssignmentOrNull(control);
    if (assignment != null)
    {
      // A later assignment with the same key overwrites the earlier value.
      mappedControls.put(assignment.getId(), assignment.getValue());
    }
    return assignment;
  }

  // ****************************** Business Methods **************************

  /**
   * Tests if the controls contain the specified parameter.
   *
   * @param control
   *          the control key entry to check for existence.
   * @return {@code true} if the control was found, {@code false} otherwise.
   */
  public boolean hasControl(final String control)
  {
    final boolean contains = controls.contains(control);
    return contains;
  }

  /**
   * Adds the given controls.
   *
   * @param controls the controls to add as a comma separated string.
   */
  public void addControls(final String controls)
  {
    addControlsIntern(controls);
  }

  /**
   * Remove the given controls.
   *
   * @param controls the controls to remove as a comma separated string.
   */
  @SuppressWarnings("WeakerAccess")
  public void removeControls(final String controls) {
    removeControlsIntern(controls);
  }

  /**
   * Replaces the currently set controls with the given controls.
   *
   * @param controls the controls to set as a comma separated string.
   */
  @SuppressWarnings("WeakerAccess")
  public void replaceControls(final String controls) {
    // Both the key set and the mapped values are cleared, so stale values do not survive a
    // replace.
    this.controls.clear();
    mappedControls.clear();

    addControlsIntern(controls);
  }

  /**
   * Adds all the given controls.
   *
   * @param controls
   *          the controls to add.
   */
  public void addControls(final Set<String> controls)
  {
    if (controls != null)
    {
      for (final String control : controls)
      {
        add(control);
      }
    }
  }

  /**
   * Adds the given controls to this set of controls.
   *
   * @param controls
   *          the controls to add.
   */
  public void addControls(final ReadOnlyControls controls)
  {
    if (controls != null)
    {
      this.controls.addAll(controls.getControls());
      this.mappedControls.putAll(controls.getMappedControls());
    }
  }

  /**
   * Adds all the given controls.
   *
   * @param controls
   *          the controls to add.
   */
  public void addControls(final PropertyControls controls)
  {
    if (controls != null)
    {
      // Copies keys and values from the other instance; for equal keys the other instance's values
      // overwrite this one's.
      this.controls.addAll(controls.controls);

      this.mappedControls.putAll(controls.mappedControls);
    }
  }

  /**
   * Adds a control based on its key.
   *
   * @param control
   *          the control to add.
   */
  public void add(final String control)
  {
    if (control != null)
    {
      final Utils.Assignment assignment = addAssignmentControl(control);
      if (assignment == null)
      {
        controls.add(control);
      }
      else
      {
        controls.add(assignment.getId());
      }
    }
  }

  /**
   * Returns the value of a mapped control (with <code>[key]=[value]</code>) by
   * the given key.
   *
   * @param controlName
   *          the key of the mapped control.
   * @return the value associated with the control or <code>null</code> if such a
   *         control was not defined.
   */
  @CheckForNull
  @SuppressWarnings("WeakerAccess")
  public String getControlValue(final String controlName)
  {
    final String value = mappedControls.get(controlName);
    return value;
  }

  /**
   * Returns a string representation of the controls.
   *
   * @return a string representation of the controls.
   */
  public String getControlsAsString()
  {
    // Builds "a, key=value, b": keys in insertion order, each with its mapped value if any. The
    // final ", " is cut off; with no controls the result is the empty string.
    final StringBuilder buffer = new StringBuilder(64);
    for (final String control : controls)
    {
      buffer.append(control);
      final String value = mappedControls.get(control);
      if (value != null)
      {
        buffer.append('=').append(value);
      }
      buffer.append(", ");
    }

    final int length = buffer.length();
    if (length > 2) {
      buffer.setLength(length - 2);
    }

    return buffer.toString();
  }

  /**
   * Creates the value separator based on definitions in the property.
   *
   * @param property
   *          the property to calculate the valueSeparator for.
   * @return the configured value separator.
   */
  public static char calcValueSeparator(final DocumentProperty property)
  {
    // A blank or absent value-separator control falls back to a comma; otherwise only the first
    // character is used, so "; " yields ';'.
    final String configuredValueSeparator =
        property.getControlValue(PropertyControls.VALUE_SEPARATOR);
    final char valueSeparator =
        StringUtils.isBlank(configuredValueSeparator) ? ','
            : configuredValueSeparator.charAt(0);
    return valueSeparator;
  }

  /**
   * Creates a read-only wrapper for the controls of this instance.
   *
   * @return a read-only wrapper for the controls of this instance.
   */
  @SuppressWarnings("WeakerAccess")
  public ReadOnlyControls createReadOnly() {
    return new ReadOnly(this);
  }

  /**
   * Appends a control to the {@code String} representation of property controls.
   *
   * @param propertyControls to be appended to.
   * @param newControls      to append
   * @return the string representation of {@code propertyControls} which contains
   * the {@code newControl} at the end.
   */
  public static String appendControl(final String propertyControls, final String... newControls) {
    // With one control a blank base is replaced outright; with several, blank bases are skipped
    // and separators are inserted only between non-empty parts, so appendControl("", "a", "b")
    // gives "a, b".
    switch (newControls.length) {
      case 0: return propertyControls;
      case 1:
        final String singleControl = newControls[0];
        return StringUtils.isBlank(propertyControls) ? singleControl : propertyControls + ", " + singleControl;

      default:
        StringBuilder buffer = new StringBuilder(64);
        if (StringUtils.isNotBlank(propertyControls)) {
          buffer.append(propertyControls);
        }
        for(final String newControl : newControls) {
          if (buffer.length() > 0) {
            buffer.append(", ");
          }
          buffer.append(newControl);
        }
        return buffer.toString();
    }

  }

}
