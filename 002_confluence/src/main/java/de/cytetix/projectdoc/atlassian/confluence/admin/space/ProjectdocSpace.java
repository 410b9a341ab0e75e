/*
 * Represents one space whose properties come from a PropertiesDocument, together with the lists of
 * property sources and doctype-children sources handed to it. The four constructors all funnel
 * into the last one. It fills in the space key from the document when none is given. It asks the
 * document's createSpaceConsoleContext for a conversion context when none is passed. All state and
 * lookup logic lives in AbstractSpacePropertiesSource.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.space;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import de.cytetix.projectdoc.atlassian.confluence.document.FragmentRenderer;
import de.cytetix.projectdoc.atlassian.confluence.document.PropertiesDocument;

import java.util.List;

public class ProjectdocSpace extends AbstractSpacePropertiesSource
{
    // ****************************** Constructors ******************************

    ProjectdocSpace(final PropertiesDocument projectdocDocument,
            final List<SpacePropertiesSource> spacePropertiesSources,
            final List<SpacePropertiesSource> doctypeChildrenSources,
            final ConversionContext conversionContext,
            final FragmentRenderer renderer)
    {
        // The space key is taken from the document itself, so this form fits when the space is the
        // document's own.
        this(projectdocDocument.getSpaceKey(), projectdocDocument,
                spacePropertiesSources, doctypeChildrenSources,
                conversionContext, renderer);
    }

    ProjectdocSpace(final PropertiesDocument projectdocDocument,
            final List<SpacePropertiesSource> spacePropertiesSources,
            final List<SpacePropertiesSource> doctypeChildrenSources,
            final FragmentRenderer renderer)
    {
        // Both key and conversion context are derived from the document, so only the document and
        // sources need to be supplied.
        this(projectdocDocument.getSpaceKey(), projectdocDocument,
                spacePropertiesSources, doctypeChildrenSources,
                projectdocDocument.createSpaceConsoleContext(), renderer);
    }

    ProjectdocSpace(final String spaceKey,
            final PropertiesDocument projectdocDocument,
            final List<SpacePropertiesSource> spacePropertiesSources,
            final List<SpacePropertiesSource> doctypeChildrenSources,
            final FragmentRenderer renderer)
    {
        // An explicit key is kept, while the conversion context is still created by the document.
        this(spaceKey, projectdocDocument, spacePropertiesSources,
                doctypeChildrenSources,
                projectdocDocument.createSpaceConsoleContext(), renderer);
    }

    ProjectdocSpace(final String spaceKey,
            final PropertiesDocument projectdocDocument,
            final List<SpacePropertiesSource> spacePropertiesSources,
            final List<SpacePropertiesSource> doctypeChildrenSources,
            final ConversionContext conversionContext,
            final FragmentRenderer renderer)
    {
        // The superclass stores all arguments; nothing is validated or copied here.
        super(spaceKey, projectdocDocument, spacePropertiesSources,
                doctypeChildrenSources, conversionContext, renderer);
    }

    // ********************************* Methods ****************************

    @Override
    public PropertiesDocument getDocument()
    {
        return super.getDocument();
    }
}
