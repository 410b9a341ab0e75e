/*
 * Holds one parsed document as two maps, properties and sections, both keyed by display name, and
 * turns it into a DocumentInputModel for creating or updating a page. Each property gets its
 * position from the PropertyPositionMapping, and each section is added as a SectionInputModel.
 * Lookups by i18n key first translate the key through DocumentPartNames, so the map keys must
 * match the translated names.
 */
package de.cytetix.projectdoc.extension.webapi.rest.prototype;

import de.cytetix.projectdoc.atlassian.confluence.tools.page.PropertyLocator;
import de.cytetix.projectdoc.extension.webapi.rest.model.DocumentInputModel;
import de.cytetix.projectdoc.extension.webapi.rest.model.SectionInputModel;

import java.util.Map;

import javax.annotation.Nullable;

public class DocumentPrototype
{
    private final DocumentPartNames translation;
    private final Map<String, String> properties;
    private final Map<String, String> sections;
    private final PropertyPositionMapping positions;

    private DocumentPrototype(DocumentPartNames translation,
        Map<String, String> properties,
        Map<String, String> sections,
        PropertyPositionMapping positions)
    {
        this.translation = translation;
        this.properties = properties;
        this.sections = sections;
        this.positions = positions;
    }

    public static DocumentPrototype create(DocumentPartNames translation,
        Map<String, String> properties,
        Map<String, String> sections,
        PropertyPositionMapping positions)
    {
        return new DocumentPrototype(translation, properties, sections,
                positions);
    }

    public DocumentInputModel toDocumentModel()
    {
        return toDocumentModel(new DocumentInputModel());
    }

    public DocumentInputModel toDocumentModel(Long documentId)
    {
        return toDocumentModel(new DocumentInputModel(documentId));
    }

    /**
     * Shared by both public variants. The id already in the model decides which properties are
     * skipped, so this method must read the id before it adds anything.
     */
    private DocumentInputModel toDocumentModel(DocumentInputModel model)
    {
        final Long documentId = model.getId();

        for (Map.Entry<String, String> property : properties.entrySet())
        {
            final String propertyName = property.getKey();
            if (skipAddingNameAndDoctype(documentId, propertyName))
            {
                continue;
            }

            PropertyLocator.Position position = positions.getPositionFor(propertyName);
            model.addDocumentProperty(propertyName, property.getValue(), null,
                    position);
        }

        for (Map.Entry<String, String> section : sections.entrySet())
        {
            SectionInputModel sectionModel = SectionInputModel.create(null,
                    section.getKey(), section.getValue());
            model.addDocumentSection(sectionModel);
        }

        return model;
    }

    /**
     * A property whose key equals the translated doctype name is never added. The translated name
     * property is dropped only when an id is present. For example, with id 42 both are dropped;
     * with a null id the name is kept so that a new document gets its title.
     */
    private boolean skipAddingNameAndDoctype(Long documentId,
        final String propertyName)
    {
        return propertyName.equals(
                translation.getName("projectdoc.doctype.common.doctype"))
                || (documentId != null
                && propertyName.equals(
                translation.getName("projectdoc.doctype.common.name")));
    }
    @Nullable
    public String getProperty(String propertyI18nKey)
    {
        // Translates the key first, so a property stored under an overridden name is still found
        // by its i18n key; returns null when no such property exists.
        String name = translation.getName(propertyI18nKey); 
        return properties.get(name);
    }
    
    @Nullable
    public String getSection(String propertyI18nKey)
    {
        // The lookup works like getProperty but reads the sections map, whatever the parameter is
        // called.
        String name = translation.getName(propertyI18nKey); 
        return sections.get(name);
    }
}
