/*
 * Declares the single call that creates a BlueprintPage from a CreateBlueprintPageEntity on behalf
 * of a user; CreateDocument hands it to its Retry helper, and a BlueprintIllegalArgumentException
 * from page creation is rewrapped there as BlueprintException.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata;

import com.atlassian.confluence.plugins.createcontent.api.exceptions.BlueprintIllegalArgumentException;
import com.atlassian.confluence.plugins.createcontent.services.model.BlueprintPage;
import com.atlassian.confluence.plugins.createcontent.services.model.CreateBlueprintPageEntity;
import com.atlassian.confluence.user.ConfluenceUser;

public interface ProjectdocBlueprintService
{
  BlueprintPage createPage(final CreateBlueprintPageEntity entity,
      final ConfluenceUser user) throws BlueprintIllegalArgumentException;
}
