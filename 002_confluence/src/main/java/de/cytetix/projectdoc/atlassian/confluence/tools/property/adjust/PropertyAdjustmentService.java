package de.cytetix.projectdoc.atlassian.confluence.tools.property.adjust;

/**
 * The service to adjust property values, handed to the creators of properties
 * documents. The core defines no adjustment, so the values are kept as
 * rendered.
 */
public class PropertyAdjustmentService
{
}
