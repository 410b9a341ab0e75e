/*
 * Collects space properties from one properties document plus two ordered lists of child sources,
 * and answers lookups, listings, modification dates and document ids across that tree. A lookup by
 * name checks the own document first, then the space-properties sources, then the doctype
 * children, going depth-first into each child's extension doctypes. The first rendered, non-blank,
 * non-default-only hit wins, while default-only hits are parked in a shared search context as a
 * fallback. The listing methods merge the same three levels in the same order, and every property
 * is rendered in place with the shared conversion context and renderer before it is handed out.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.DocumentProperty;
import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;

/**
 * Common aspects of {@link SpacePropertiesSource}s.
 */
public abstract class AbstractSpacePropertiesSource
    implements SpacePropertiesSource, Comparable<SpacePropertiesSource>

{
  // ********************************* Fields *********************************

  protected final String              key;

  /**
   * The own document, whose properties are searched before any child source and whose id heads the
   * id lists.
   */
  protected final PropertiesDocument  document;

  /**
   * Nested sources, consulted after the own document and before the doctype children; they are
   * also the only children that getSources reports.
   */
  protected final List<SpacePropertiesSource> spacePropertiesSources;

  /**
   * Searched last, and returned as this source's extension doctypes, so a parent source that holds
   * this one recurses into them.
   */
  protected final List<SpacePropertiesSource> doctypeChildrenSources;

  /**
   * Used by every render call, including calls on properties obtained from child sources, so child
   * values are rendered in this source's context.
   */
  protected final ConversionContext   conversionContext;

  protected final FragmentRenderer              renderer;

  // ****************************** Initializer *******************************

  protected AbstractSpacePropertiesSource(final PropertiesDocument projectdocDocument,
      final List<SpacePropertiesSource> spacePropertiesSources,
      final List<SpacePropertiesSource> doctypeChildrenSources, final ConversionContext conversionContext,
      final FragmentRenderer renderer) {
    // Takes the key from the document's space key, so a document without a space key fails
    // validation in the other constructor.
    this(projectdocDocument.getSpaceKey(), projectdocDocument, spacePropertiesSources,
        doctypeChildrenSources, conversionContext, renderer);
  }

  protected AbstractSpacePropertiesSource(final String spaceKey,
      final PropertiesDocument projectdocDocument, final List<SpacePropertiesSource> spacePropertiesSources,
      final List<SpacePropertiesSource> doctypeChildrenSources, final ConversionContext conversionContext,
      final FragmentRenderer renderer) {
    // Validate throws on a null or blank key and on any null argument, so every field is non-null
    // after construction.
    this.key = Validate.notBlank(spaceKey);
    this.document = Validate.notNull(projectdocDocument);
    this.spacePropertiesSources = Validate.notNull(spacePropertiesSources);
    this.doctypeChildrenSources = Validate.notNull(doctypeChildrenSources);
    this.conversionContext = Validate.notNull(conversionContext);
    this.renderer = Validate.notNull(renderer);
  }

  // ********************************* Methods ********************************

  @Override
  public String getKey()
  {
    return key;
  }

  public PropertiesDocument getDocument()
  {
    return document;
  }

  public ConversionContext createSpaceConsoleContext()
  {
    // Comes from the document, not from the conversion context held by this source.
    return document.createSpaceConsoleContext();
  }

  public List<SpacePropertiesSource> getSpacePropertiesSources()
  {
    return spacePropertiesSources;
  }

  @Override
  public List<SpacePropertiesSource> getPropertiesExtensionDoctypes()
  {
    return doctypeChildrenSources;
  }

  @Override
  public Date getLastModified()
  {
    // Starts from the document's date and keeps the latest across both child lists, each child
    // recursing in turn; e.g. document 10:00 with children at 11:00 and 09:00 gives 11:00. Neither
    // date may be null, since Date.before dereferences its argument.
    Date currentlyLatestDate = document.getLastModificationDate();
    for (final SpacePropertiesSource sourceChild : spacePropertiesSources)
    {
      final Date childDate = sourceChild.getLastModified();
      // The comparison is strict, so on equal dates the value seen first is kept.
      if (currentlyLatestDate.before(childDate))
      {
        currentlyLatestDate = childDate;
      }
    }
    for (final SpacePropertiesSource sourceChild : doctypeChildrenSources)
    {
      final Date childDate = sourceChild.getLastModified();
      if (currentlyLatestDate.before(childDate))
      {
        currentlyLatestDate = childDate;
      }
    }

    return currentlyLatestDate;
  }

  @Override
  public SpaceProperty getSpacePropertyOrDefault(final String name)
  {
    // A fresh context for each call, so defaults recorded by an earlier lookup cannot leak into
    // this one.
    final ProjectdocSpaces.PropertySearchContext context = new ProjectdocSpaces.PropertySearchContext();

    final SpaceProperty property = getSpaceProperty(context, name);
    if (property != null)
    {
      return property;
    }

    // No non-default hit anywhere, so this falls back to the default-only property the search
    // recorded in the context.
    return context.getDefaultProperty();
  }

  @Override
  public SpaceProperty getSpaceProperty(final ProjectdocSpaces.PropertySearchContext context, final String name)
  {
    // The own document comes first; a property that is not allowed as a space property is ignored
    // entirely and is not even kept as a default.
    final DocumentProperty property = document.getProperty(name);
    if (property != null && property.isAllowedAsSpaceProperty())
    {
      // Renders before the blank check, because blankness is judged on the rendered value; a value
      // that renders to nothing is skipped and the search moves on.
      property.renderAndSet(conversionContext, renderer);
      if (!DocumentProperty.isBlankRendered((property)))
      {
        final SpaceProperty spaceProperty = new SpaceProperty(this, property);

        // A default-only property does not end the search; it is parked in the context so that a
        // lower-priority source can still supply a real value.
        if (!spaceProperty.isDefaultOnly())
        {
          return spaceProperty;
        }
        context.setDefault(spaceProperty);
      }
    }

    // Each child is searched depth-first through getRenderedSpaceProperty, which renders the hit
    // and records default-only hits in the shared context; the first non-blank, non-default result
    // from any child ends the search.
    for (final SpacePropertiesSource sourceChild : spacePropertiesSources)
    {
      final SpaceProperty spaceProperty = getRenderedSpaceProperty(context, sourceChild, name);
      if (!SpaceProperty.isBlankRendered(spaceProperty))
      {
        if (spaceProperty.isDefaultOnly())
        {
          context.setDefault(spaceProperty);
        }
        else
        {
          return spaceProperty;
        }
      }
    }

    // Doctype children are consulted only after every space-properties source came up empty, so a
    // value in a nested source shadows one from a doctype child.
    for (final SpacePropertiesSource sourceChild : doctypeChildrenSources)
    {
      final SpaceProperty spaceProperty = getRenderedSpaceProperty(context, sourceChild, name);
      if (!SpaceProperty.isBlankRendered(spaceProperty))
      {
        if (spaceProperty.isDefaultOnly())
        {
          context.setDefault(spaceProperty);
        }
        else
        {
          return spaceProperty;
        }
      }
    }

    // Null means no non-default hit; getSpacePropertyOrDefault then reads the default from the
    // context.
    return null;
  }

  @Nullable
  private SpaceProperty getRenderedSpaceProperty(final ProjectdocSpaces.PropertySearchContext context,
      final SpacePropertiesSource source, final String name)
  {
    // The child's own getSpaceProperty runs its full search, and the result is rendered again with
    // this source's context and renderer.
    SpaceProperty spaceProperty = source.getSpaceProperty(context, name);
    if (spaceProperty != null)
    {
      spaceProperty.renderAndSet(conversionContext, renderer);

      if (!SpaceProperty.isBlankRendered(spaceProperty))
      {
        if (!spaceProperty.isDefaultOnly())
        {
          return spaceProperty;
        }
        context.setDefault(spaceProperty);
      }
    }

    // Then recurses into the child's extension doctypes; e.g. for child A with extensions B then
    // C, the order is A's own search, then B's subtree, then C's.
    for (final SpacePropertiesSource childSource : source.getPropertiesExtensionDoctypes())
    {
      final SpaceProperty childSpaceProperty = getRenderedSpaceProperty(context, childSource, name);
      if (!SpaceProperty.isBlankRendered(childSpaceProperty))
      {
        if (childSpaceProperty.isDefaultOnly())
        {
          context.setDefault(childSpaceProperty);
        }
        else
        {
          return childSpaceProperty;
        }
      }
    }

    return null;
  }

  @Override
  public Set<SpaceProperty> getSpaceProperties()
  {
    // Unlike the lookup by name, blank and default-only properties are included. HashSet.add does
    // not replace an equal element, so own-document entries win over equal child entries.
    final Set<SpaceProperty> spaceProperties = new HashSet<SpaceProperty>();

    for (final DocumentProperty property : document.getProjectdocDocument().getProperties())
    {
      if (property.isAllowedAsSpaceProperty())
      {
        property.renderAndSet(conversionContext, renderer);
        final SpaceProperty spaceProperty = new SpaceProperty(this, property);
        spaceProperties.add(spaceProperty);
      }
    }

    for (final SpacePropertiesSource sourceChild : spacePropertiesSources)
    {
      renderAndAdd(spaceProperties, sourceChild);
    }

    for (final SpacePropertiesSource sourceChild : doctypeChildrenSources)
    {
      renderAndAdd(spaceProperties, sourceChild);
    }

    return spaceProperties;
  }

  private void renderAndAdd(final Set<SpaceProperty> spaceProperties, final SpacePropertiesSource sourceChild)
  {
    for (final SpaceProperty childProperty : sourceChild.getSpaceProperties())
    {
      // Only entries not yet present are rendered, with this source's context; equal ones that an
      // earlier level added are left as they are.
      if (!spaceProperties.contains(childProperty))
      {
        childProperty.renderAndSet(conversionContext, renderer);
        spaceProperties.add(childProperty);
      }
    }
  }

  @Override
  public Map<String, SpaceProperty> getSpacePropertyMap()
  {
    // Keyed by name, and the first level to supply a name wins: own document, then
    // space-properties sources, then doctype children. E.g. "x" in both the document and a child
    // keeps the document's entry.
    final Map<String, SpaceProperty> spaceProperties =
        new HashMap<String, SpaceProperty>();

    for (final DocumentProperty property : document.getProjectdocDocument().getProperties())
    {
      if (property.isAllowedAsSpaceProperty())
      {
        final String propertyName = property.getName();
        // Also covers duplicate names within the document itself, where the first occurrence is
        // kept.
        if (!spaceProperties.containsKey(propertyName))
        {
          property.renderAndSet(conversionContext, renderer);
          final SpaceProperty spaceProperty = new SpaceProperty(this, property);
          spaceProperties.put(propertyName, spaceProperty);
        }
      }
    }

    for (final SpacePropertiesSource sourceChild : spacePropertiesSources)
    {
      renderAndAdd(spaceProperties, sourceChild);
    }

    for (final SpacePropertiesSource sourceChild : doctypeChildrenSources)
    {
      renderAndAdd(spaceProperties, sourceChild);
    }

    return spaceProperties;
  }

  private void renderAndAdd(final Map<String, SpaceProperty> spaceProperties,
      final SpacePropertiesSource sourceChild)
  {
    // Reads the child through its property set, so when a child yields two properties with the
    // same name, the order that set yields them in decides which one is kept.
    for (final SpaceProperty property : sourceChild.getSpaceProperties())
    {
      final String propertyName = property.getName();
      if (!spaceProperties.containsKey(propertyName))
      {
        property.renderAndSet(conversionContext, renderer);
        spaceProperties.put(property.getName(), property);
      }
    }
  }

  @Override
  public Set<String> getSpacePropertyNames()
  {
    // TreeSet gives sorted names without duplicates, whichever level contributed them.
    final Set<String> propertyNames = new TreeSet<String>();

    for (final DocumentProperty property : document.getProjectdocDocument().getProperties())
    {
      if (property.isAllowedAsSpaceProperty())
      {
        final String propertyName = property.getName();
        propertyNames.add(propertyName);
      }
    }

    for (final SpacePropertiesSource sourceChild : spacePropertiesSources)
    {
      addNames(propertyNames, sourceChild);
    }

    for (final SpacePropertiesSource sourceChild : doctypeChildrenSources)
    {
      addNames(propertyNames, sourceChild);
    }

    return propertyNames;
  }

  /**
   * Renders nothing itself, unlike the other merge helpers; only the child's getSpaceProperties
   * may render.
   */
  private void addNames(final Set<String> propertyNames, final SpacePropertiesSource sourceChild)
  {
    for (final SpaceProperty property : sourceChild.getSpaceProperties())
    {
      final String propertyName = property.getName();
      propertyNames.add(propertyName);
    }
  }

  @Override
  public List<SpacePropertiesSource> getSources()
  {
    // Capacity is one more than the nested list, to make room for this source. Doctype children
    // are left out, and nested sources are added as given without being expanded.
    final List<SpacePropertiesSource> sources = new ArrayList<>(spacePropertiesSources.size() + 1);
    sources.add(this);
    sources.addAll(spacePropertiesSources);

    return sources;
  }

  @Override
  public List<Long> getSourceIds()
  {
    // Only the own document's id, unlike getAllSourceIds.
    return Collections.singletonList(document.getDocumentId());
  }

  @Override
  public List<Long> getAllSourceIds()
  {
    // Pre-order, depth-first: own id, then each nested source's full id list, then each doctype
    // child's, with duplicates kept. E.g. document 1, a nested source holding 2 and 3, and a
    // doctype child 4 give [1, 2, 3, 4].
    final List<Long> ids = new ArrayList<>();

    ids.add(document.getDocumentId());

    for (SpacePropertiesSource source : spacePropertiesSources)
    {
      ids.addAll(source.getAllSourceIds());
    }

    for (SpacePropertiesSource source : doctypeChildrenSources)
    {
      ids.addAll(source.getAllSourceIds());
    }

    return ids;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // Needs the exact same runtime class and the same key; the document and children are ignored,
    // so two sources of one class for the same key are equal.
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    AbstractSpacePropertiesSource that = (AbstractSpacePropertiesSource) o;
    return Objects.equals(key, that.key);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(key);
  }

  @Override
  public int compareTo(final SpacePropertiesSource o)
  {
    // Orders by key alone and accepts any SpacePropertiesSource, so sources of different classes
    // with the same key compare as 0 although equals calls them unequal. ObjectUtils.compare puts
    // a null key first.
    return ObjectUtils.compare(key, o.getKey());
  }

  @Override
  public String toString()
  {
    return key + ": " + document.getDisplayTitle();
  }
}
