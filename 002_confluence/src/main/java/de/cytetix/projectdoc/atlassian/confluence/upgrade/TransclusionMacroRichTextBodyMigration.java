/*
 * Converts a macro's plain-text body into a rich-text body during macro migration, using
 * RichtextFromPlaintextWorkaround to read the plain text from the page and wrap it in pre tags.
 */
package de.cytetix.projectdoc.atlassian.confluence.upgrade;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.macro.xhtml.MacroMigration;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import org.apache.commons.lang3.StringUtils;

/**
 * Migrates the plain text body of a macro into a {@link RichTextMacroBody}.
 */
public class TransclusionMacroRichTextBodyMigration implements MacroMigration {
    @Override
    public MacroDefinition migrate(final MacroDefinition macroDefinition,
            final ConversionContext conversionContext) {
        final RichtextFromPlaintextWorkaround workaround =
                RichtextFromPlaintextWorkaround.create(macroDefinition,
                    conversionContext);
        final String plainTextBody = workaround.getPlaintextBody();
        // If no plain text was found, the existing body is kept.
        if (StringUtils.isNotBlank(plainTextBody)) {
            final MacroBody newMacroBody = RichTextMacroBody
                .withStorage(Streamables.from(plainTextBody));
            macroDefinition.setBody(newMacroBody);
        }

        // Schema version 2 is set on every call, whether or not the body changed, and the same
        // definition object is returned.
        macroDefinition.setSchemaVersion(2);

        return macroDefinition;
    }
}
