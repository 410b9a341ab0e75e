/*
 * Describes a comparable source of space properties with a key and a last-modified date, which
 * exposes its properties by name, as a set, a map or a name set, along with the extension doctype
 * sources, the sources it draws on and their ids.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public interface SpacePropertiesSource extends Comparable<SpacePropertiesSource>
{
  String getKey();

  List<SpacePropertiesSource> getPropertiesExtensionDoctypes();

  Date getLastModified();

  SpaceProperty getSpacePropertyOrDefault(String propertyName);

  @Nullable
  SpaceProperty getSpaceProperty(ProjectdocSpaces.PropertySearchContext context,
      String propertyName);

  Set<SpaceProperty> getSpaceProperties();

  Map<String, SpaceProperty> getSpacePropertyMap();

  Set<String> getSpacePropertyNames();

  List<SpacePropertiesSource> getSources();

  List<Long> getSourceIds();

  List<Long> getAllSourceIds();
}
