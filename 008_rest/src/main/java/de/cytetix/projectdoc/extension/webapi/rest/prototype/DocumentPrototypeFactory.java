/*
 * Turns one flat map of column name to value into a DocumentPrototype. create first fills in the
 * default doctype if none is given, then requires doctype and name. It then splits the entries
 * into properties and sections using the context's section names. The caller's map is modified in
 * place by the default step.
 */
package de.cytetix.projectdoc.extension.webapi.rest.prototype;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DocumentPrototypeFactory
{
    private final DocumentPrototypeContext context;

    private DocumentPrototypeFactory(
        DocumentPrototypeContext context)
    {
        this.context = context;
    }

    public static DocumentPrototypeFactory create(
        DocumentPrototypeContext context)
    {
        return new DocumentPrototypeFactory(context);
    }

    public DocumentPrototype create(Map<String, String> map)
    {
        // Must run before populate, because it may add the default doctype to the map, and that
        // entry must then land among the properties.
        validate(map);

        final Collection<String> sectionNames = context.getSectionNames();

        final Map<String, String> properties = new HashMap<>();
        final Map<String, String> sections = new HashMap<>();

        populate(map, sectionNames, properties, sections);

        DocumentPartNames translations = context.getDocumentPartNames();
        PropertyPositionMapping propertyPositionMapping = context.getPropertyPositionMapping();
        return DocumentPrototype.create(translations, properties, sections,
                propertyPositionMapping);
    }

    private void populate(Map<String, String> map,
        final Collection<String> sectionNames,
        final Map<String, String> properties,
        final Map<String, String> sections)
    {
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            String name = entry.getKey();
            String value = entry.getValue();

            // Exact key match against the configured section names. With sections ["Description"],
            // a column "Description" goes to sections and "Name" goes to properties. A name
            // matching no section, including a misspelled one, silently becomes a property.
            if (sectionNames.contains(name))
            {
                sections.put(name, value);
            }
            else
            {
                properties.put(name, value);
            }
        }
    }

    private void validate(Map<String, String> map)
    {
        provideDefaults(map);

        DocumentPartNames translations = context.getDocumentPartNames();
        checkMandatoryProperty(map,
                translations.getName("projectdoc.doctype.common.doctype"));
        checkMandatoryProperty(map,
                translations.getName("projectdoc.doctype.common.name"));
    }

    private void provideDefaults(Map<String, String> map)
    {
        String defaultDoctype = context.getDefaultDoctype();
        if (defaultDoctype != null)
        {
            DocumentPartNames translations = context.getDocumentPartNames();
            String doctypeName = translations
                    .getName("projectdoc.doctype.common.doctype");

            String doctype = map.get(doctypeName);
            // Only a missing or blank doctype is replaced. A map holding "" under the doctype name
            // gets the default, while an explicit value is kept.
            if (StringUtils.isBlank(doctype))
            {
                map.put(doctypeName, defaultDoctype);
            }
        }
    }

    /**
     * Throws IllegalArgumentException whose message quotes the translated property name when the
     * value is missing or blank. This makes the whole prototype creation fail.
     */
    private static void checkMandatoryProperty(Map<String, String> map,
        String propertyName)
    {
        String value = map.get(propertyName);
        if (StringUtils.isBlank(value))
        {
            throw new IllegalArgumentException(
                "No '" + propertyName + "' specified.");
        }
    }
}
