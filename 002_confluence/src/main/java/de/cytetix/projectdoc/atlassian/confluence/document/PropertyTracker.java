/*
 * Declares a collector that receives document properties one at a time, each with controls,
 * position, value type and validity, along with the doctype, delegate document and version. It
 * then builds a ProjectdocDocument or a temporary copy from them, which may be null. abort,
 * clearProperties and addControls let the caller cancel, reset or annotate the collected
 * properties.
 */
package de.cytetix.projectdoc.atlassian.confluence.document;

import de.cytetix.projectdoc.atlassian.confluence.tools.common.PropertyName;

import javax.annotation.Nullable;

public interface PropertyTracker
{
  void setDoctype( String doctype );

  String getDoctype();

  void setDelegate( ProjectdocDocument document );

  ProjectdocDocument getDelegate();

  String getDisplayTitle();

  String getDefaultSpaceKey();

  long getDocumentId();

  void setVersion( int version );

  void property( final String name, final String value, final String controls,
                 final int position, final DocumentPropertyValueType type,
                 final boolean valid )
      throws TrackingException;

  void property( final DocumentProperty property, final int position )
      throws TrackingException;

  void emptyProperty( final String name, final String controls,
                      final int position )
      throws TrackingException;

  void property( final DocumentProperty property, final String controls,
                 final int position )
      throws TrackingException;

  /**
   * Normalizes a name read from HTML with PropertyName.normalizePropertyName and forwards all
   * other arguments unchanged, so the six-argument property method receives the normalized name.
   */
  default void propertyFromHtml( final String plainName, final String value,
                                 final String controls, final int position,
                                 final DocumentPropertyValueType type,
                                 final boolean valid )
      throws TrackingException
  {
    final String normalizedPropertyName = PropertyName.normalizePropertyName(
        plainName);
    property(normalizedPropertyName, value, controls, position, type, valid);
  }

  boolean hasProperty( final String name );

  @Nullable
  ProjectdocDocument createDocument()
      throws TrackingException;

  @Nullable
  ProjectdocDocument createTemporaryDocumentCopy()
      throws TrackingException;

  void abort();

  void addControls( final String name, final String controls );

  boolean hasControl( final String name, final String control );

  void clearProperties();
}
