package de.cytetix.projectdoc.atlassian.confluence.tools.json;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Factory for Jackson 1 (codehaus) mappers that leave null properties out of the output.
 */
public final class JsonMapperUtils
{
  // ********************************* Methods **********************************

  private JsonMapperUtils()
  {
    // hide constructor
  }

  /**
   * Creates a standard mapper for JSON that omits null values.
   *
   * @return the JSON mapper.
   */
  public static ObjectMapper createStandardMapper()
  {
    final ObjectMapper mapper = new ObjectMapper();
    mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    return mapper;
  }

  /**
   * Creates a mapper for JSON that uses fields instead of getters and omits
   * null values.
   *
   * @return the JSON mapper.
   */
  public static ObjectMapper createFieldMapper()
  {
    final ObjectMapper mapper = new ObjectMapper();
    mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    // Getters are hidden and fields of any visibility are shown, so private fields are serialized
    // even when no accessor exists.
    mapper.setVisibility(JsonMethod.GETTER, JsonAutoDetect.Visibility.NONE);
    mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
    return mapper;
  }
}
