/*
 * Immutable settings for turning uploaded CSV into document prototypes: default doctype and
 * location, optional space key, page metadata, which columns are sections, name translations, CSV
 * format and whether the input is a single document. Values are collected in the Builder. build
 * fills in defaults for section names, CSV format and position mapping, then the private
 * constructor validates the remaining required values. The factory, the service that picks the
 * parser and the create-or-update service read the settings through the getters.
 */
package de.cytetix.projectdoc.extension.webapi.rest.prototype;

import de.cytetix.projectdoc.atlassian.confluence.document.Utils;
import de.cytetix.projectdoc.atlassian.confluence.tools.page.PageManipulator;
import de.cytetix.projectdoc.extension.webapi.rest.csv.CsvFormatFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class DocumentPrototypeContext
{

    private final String defaultDoctype;
    private final String defaultLocation;
    private final PropertyPositionMapping propertyPositionMapping;
    @Nullable
    private final String defaultSpaceKey;
    private final PageManipulator.Metadata metadata;
    private final List<String> sectionNames;
    private final DocumentPartNames documentPartNames;
    private final CSVFormat csvFormat;
    private final boolean singleDocument;

    /**
     * Validate.notBlank throws NullPointerException for null and IllegalArgumentException for
     * blank text. Validate.notNull throws NullPointerException. So doctype, location, metadata and
     * part names have no default and must be set. defaultSpaceKey is the only reference field that
     * may stay null.
     */
    private DocumentPrototypeContext(Builder builder)
    {
        defaultDoctype = Validate.notBlank(builder.defaultDoctype);
        defaultLocation = Validate.notBlank(builder.defaultLocation);
        propertyPositionMapping =
                Validate.notNull(builder.propertyPositionMapping);
        defaultSpaceKey = builder.defaultSpaceKey;
        metadata = Validate.notNull(builder.metadata);
        sectionNames = Validate.notNull(builder.sectionNames);
        documentPartNames = Validate.notNull(builder.documentPartNames);
        csvFormat = Validate.notNull(builder.csvFormat);
        singleDocument = builder.singleDocument;
    }

    /**
     * Mutable collector for the context. build writes its defaults back into these fields, so a
     * reused builder keeps them.
     */
    public static final class Builder
    {
        private String defaultDoctype;
        private String defaultLocation;
        private PropertyPositionMapping propertyPositionMapping;
        private String defaultSpaceKey;
        private PageManipulator.Metadata metadata;
        private List<String> sectionNames;
        private DocumentPartNames documentPartNames;
        private CSVFormat csvFormat;
        private boolean singleDocument;

        private Builder()
        {
        }

        public static Builder create()
        {
            return new Builder();
        }

        public Builder withDefaultDoctype(String defaultDoctype)
        {
            this.defaultDoctype = defaultDoctype;
            return this;
        }

        public Builder withDefaultLocation(String defaultLocation)
        {
            this.defaultLocation = defaultLocation;
            return this;
        }

        public Builder withPropertyPositionMapping(PropertyPositionMapping propertyPositionMapping)
        {
            this.propertyPositionMapping = propertyPositionMapping;
            return this;
        }

        public Builder withDefaultSpaceKey(String defaultSpaceKey)
        {
            this.defaultSpaceKey = defaultSpaceKey;
            return this;
        }

        public Builder withMetadata(PageManipulator.Metadata metadata)
        {
            this.metadata = metadata;
            return this;
        }

        /**
         * Blank input gives an empty list, so every column becomes a property. Otherwise the text,
         * such as "Summary,Description", is split into a list by Utils.splitByCommaToList, and
         * columns with those names become sections.
         */
        public Builder withSectionNames(String sectionNames)
        {
            this.sectionNames = StringUtils.isBlank(sectionNames)
                ? new ArrayList<String>(0)
                :  Utils.splitByCommaToList(sectionNames);
            return this;
        }

        public Builder withDocumentPartNames(DocumentPartNames documentPartNames)
        {
            this.documentPartNames = documentPartNames;
            return this;
        }

        /**
         * Blank input selects the factory's default format. Any other value is looked up by name
         * through CsvFormatFactory.fetch.
         */
        public Builder withCsvFormat(String csvFormat)
        {
            if (StringUtils.isBlank(csvFormat))
            {
                this.csvFormat = CsvFormatFactory.INSTANCE.getDefault();
            }
            else
            {
                this.csvFormat = CsvFormatFactory.INSTANCE.fetch(csvFormat);
            }
            return this;
        }

        public Builder withSingleDocument(boolean singleDocument)
        {
            this.singleDocument = singleDocument;
            return this;
        }

        /**
         * The defaults are an empty section list, the factory's default CSV format and
         * REPLACE_VALUES as the position for every property. They are applied here, before the
         * constructor validates, so omitting those three never fails.
         */
        public DocumentPrototypeContext build()
        {
            if (sectionNames == null)
            {
                sectionNames = new ArrayList<>(0);
            }
            if (csvFormat == null)
            {
                csvFormat = CsvFormatFactory.INSTANCE.getDefault();
            }
            if (propertyPositionMapping == null)
            {
                propertyPositionMapping = SamePositionMapping.REPLACE_VALUES;
            }
            DocumentPrototypeContext instance = new DocumentPrototypeContext(this);
            return instance;
        }
    }

    public String getDefaultDoctype()
    {
        return defaultDoctype;
    }

    public String getDefaultLocation()
    {
        return defaultLocation;
    }

    public PropertyPositionMapping getPropertyPositionMapping()
    {
        return propertyPositionMapping;
    }

    @Nullable
    public String getDefaultSpaceKey()
    {
        return defaultSpaceKey;
    }

    public PageManipulator.Metadata getMetadata()
    {
        return metadata;
    }

    public List<String> getSectionNames()
    {
        return sectionNames;
    }

    public DocumentPartNames getDocumentPartNames()
    {
        return documentPartNames;
    }

    public CSVFormat getCsvFormat()
    {
        return csvFormat;
    }

    public boolean isSingleDocument()
    {
        return singleDocument;
    }

    @Override
    public String toString()
    {
        // Reflection-based output listing every field, for logging and debugging.
        return ToStringBuilder.reflectionToString(this);
    }

}
