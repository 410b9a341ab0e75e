/*
 * Common view of a storage-format macro: its name and id, reading and writing parameters, and
 * exploding into nested macro definitions.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.sections;

import java.util.List;

public interface MacroDefinitionEntity {
    String getName();

    String getId();

    String getParameter(final String parameterName);

    void setParameter(final String parameterName, final String parameterValue);

    List<MacroDefinitionEntity> explode();
}
