package de.cytetix.projectdoc.atlassian.confluence.document;

import de.cytetix.projectdoc.atlassian.confluence.tools.json.JsonMapperUtils;

import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * <p>
 * Specifies changes to the controls of a property: controls to add, to remove
 * or to replace all existing controls.</p>
 * 
 * 
 */
public class PropertyControlChangeSpecification
{
  // ********************************* Fields *********************************

  /**
   * The controls to add.
   */
  private String add;

  /**
   * The controls to remove.
   */
  private String remove;

  /**
   * The new list of controls to replace any existing controls.
   */
  private String replace;

  /**
   * boolean flag indicating if this represents change specification.
   */
  private boolean specification;

  // ****************************** Initializers ******************************

  /**
   * Default constructor.
   */
  public PropertyControlChangeSpecification()
  {

  }

  /**
   * Leaves the specification flag false, so instances built from a plain control string report
   * isSpecification() as false.
   */
  private PropertyControlChangeSpecification(final String add,
                                             final String remove,
                                             final String replace)
  {
    this.add = add;
    this.remove = remove;
    this.replace = replace;
  }

  /**
   * Returns a new instance designed to add the provided controls.
   *
   * @param controls the controls as a comma separated string.
   * @return a new instance designed to add the provided controls.
   */
  public static PropertyControlChangeSpecification initializeAdd(
      final String controls)
  {
    return new PropertyControlChangeSpecification(controls, null, null);
  }

  /**
   * Returns a new instance designed to remove the provided controls.
   *
   * @param controls the controls as a comma separated string.
   * @return a new instance designed to remove the provided controls.
   */
  public static PropertyControlChangeSpecification initializeRemove(
      final String controls)
  {
    return new PropertyControlChangeSpecification(null, controls, null);
  }

  /**
   * Returns a new instance designed to replace the provided controls with a new
   * set of controls.
   *
   * @param controls the controls as a comma separated string to replace with.
   * @return a new instance designed to replace the provided controls with a new
   *         set of controls.
   */
  public static PropertyControlChangeSpecification initializeReplace(
      final String controls)
  {
    return new PropertyControlChangeSpecification(null, null, controls);
  }

  // *********************************** Getter & Setter **********************

  /**
   * Returns the {@link #replace replaced controls}.
   *
   * @return the controls to replace with.
   */
  public String getReplace() {
    return replace;
  }

  /**
   * Returns the {@link #remove controls to remove}.
   *
   * @return the controls to remove.
   */
  public String getRemove() {
    return remove;
  }

  /**
   * Returns the {@link #add controls to add}.
   *
   * @return the controls to add.
   */
  public String getAdd() {
    return add;
  }

  // ****************************** Business Methods **************************

  /**
   * Returns the controls specified as string to be used with
   * {@link PropertyControls#addControls(String)} from the input.
   * <p>
   * If the input is a String, it is just returned unchanged (in contrast to
   * {@link #fromStringAdd(String)}). However, if it is a specification string,
   * it is parsed and the first available control group used by priority
   * (replace before add).
   * </p>
   *
   * @param input the JSON specification of control changes.
   * @return the controls as a String for {@link PropertyControls#addControls(String)}.
   * @see PropertyControls#addControls(String)
   */
  @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
  public static String createControls(final String input)
  {
    // A plain, non-JSON input is wrapped as an add specification, so it comes back unchanged from
    // the add field. For JSON, replace wins over add and remove is ignored; null input yields
    // null.
    final PropertyControlChangeSpecification specification =
        fromStringAdd(input);
    if(specification.replace != null) {
      return specification.replace;
    }

    return specification.add;
  }

  /**
   * Converts the JSON string representation to an object representation.
   *
   * @param input the JSON specification of control changes.
   * @return the object representation from the provided string representation.
   */
  public static PropertyControlChangeSpecification fromStringRemove(
      final String input)
  {
    // Null input produces an empty specification whose applyTo removes and adds nothing.
    if(input == null) {
      return new PropertyControlChangeSpecification(null, null, null);
    }

    // Any input not starting with "{" is taken as a comma separated control list, so leading
    // whitespace before a JSON object makes it a plain list.
    if(!input.startsWith("{")) {
      return initializeRemove(input);
    }

    return internalFromString(input);
  }

  /**
   * Converts the JSON string representation to an object representation.
   *
   * @param input the JSON specification of control changes.
   * @return the object representation from the provided string representation.
   */
  public static PropertyControlChangeSpecification fromStringAdd(
      final String input)
  {
    if(input == null) {
      return new PropertyControlChangeSpecification(null, null, null);
    }

    if(!input.startsWith("{")) {
      return initializeAdd(input);
    }

    return internalFromString(input);
  }

  /**
   * Converts the JSON string representation to an object representation.
   *
   * @param input the JSON specification of control changes.
   * @return the object representation from the provided string representation.
   */
  public static PropertyControlChangeSpecification fromStringReplace(
      final String input)
  {
    if(input == null) {
      return new PropertyControlChangeSpecification(null, null, null);
    }

    if(!input.startsWith("{")) {
      return initializeReplace(input);
    }

    return internalFromString(input);
  }

  /**
   * Converts the JSON string representation to an object representation.
   *
   * @param input the JSON specification of control changes.
   * @return the object representation from the provided string representation.
   */
  public static PropertyControlChangeSpecification fromString(final String input)
  {
    // Unlike the other factories there is no plain-string fallback, so non-JSON input ends in an
    // IllegalArgumentException.
    if(input == null) {
      return new PropertyControlChangeSpecification(null, null, null);
    }

    return internalFromString(input);
  }

  /**
   * Every failure of the JSON mapper, including unknown fields if the mapper rejects them, is
   * reported as IllegalArgumentException carrying only the cause's message.
   */
  private static PropertyControlChangeSpecification internalFromString(
      final String input)
  {
    final ObjectMapper mapper = JsonMapperUtils.createStandardMapper();

    PropertyControlChangeSpecification specification;
    try {
      specification = mapper.readValue(input.getBytes(StandardCharsets.UTF_8),
          PropertyControlChangeSpecification.class);
      // Marks the instance as parsed from JSON; the private field is set after mapping so the JSON
      // input cannot control it.
      specification.specification = true;
      return specification;
    } catch (final Exception e) {
      throw new IllegalArgumentException(
          "Cannot parse JSON property control change specification: " + e
              .getMessage());
    }
  }

  /**
   * Returns {@code true} if this is a complex {@link PropertyControlChangeSpecification} and not just a string.
   *
   * @return {@code true} if this is a complex {@link PropertyControlChangeSpecification} and not just a string.
   */
  public boolean isSpecification()
  {
    return specification;
  }

  /**
   * Applies the {@link #remove}, {@link #add}, and {@link #replace} operation on the provided property controls.
   *
   * @param propertyControls the property controls to modify.
   */
  public void applyTo(final PropertyControls propertyControls)
  {
    // Replace takes precedence: when set, add and remove are ignored. Otherwise removal runs
    // before addition, so a control named in both ends up present.
    if(replace != null) {
      propertyControls.replaceControls(replace);
    } else {
      propertyControls.removeControls(remove);
      propertyControls.addControls(add);
    }
  }

  // ******************************** Overrides *******************************

  @Override
  public String toString()
  {
    return "PropertyControlChangeSpecification{" +
            "addControls='" + add + '\'' +
            ", removeControls='" + remove + '\'' +
            ", replaceControls='" + replace + '\'' +
            '}';
  }
}
