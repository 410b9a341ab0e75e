/*
 * Creates a blueprint page through a ProjectdocBlueprintService and retries in two ways. When the
 * service rejects the title as duplicated, the title in the context gets the suffixes " #1"
 * through " #99", and each is tried in turn. When a runtime exception escapes and a parent page is
 * given, the code sleeps five to six seconds and starts over, up to numberOfTries more times.
 * Every attempt builds a new CreateBlueprintPageEntity from the context map plus the blueprint,
 * template ref and blueprint id held in the fields.
 */
package de.cytetix.projectdoc.atlassian.confluence.tools.projects.metadata;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.api.exceptions.BlueprintIllegalArgumentException;
import com.atlassian.confluence.plugins.createcontent.api.exceptions.ResourceErrorType;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.plugins.createcontent.rest.entities.CreateBlueprintPageRestEntity;
import com.atlassian.confluence.plugins.createcontent.services.model.BlueprintPage;
import com.atlassian.confluence.plugins.createcontent.services.model.CreateBlueprintPageEntity;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Retry
{
  private static final Logger LOG = LoggerFactory.getLogger(Retry.class);

  /**
   * May be null; calcSpaceId then reports space id 0 for every entity.
   */
  @Nullable
  private final SpaceManager spaceManager;
  private final ProjectdocBlueprintService contentBlueprintService;
  private final ContentBlueprint blueprint;
  private final ContentTemplateRef contentTemplateRef;
  private final String contentBlueprintId;

  /**
   * Count of extra attempts after runtime failures, not the total; 3 allows up to 4 calls in all.
   */
  private final int numberOfTries;

  Retry(@Nullable final SpaceManager spaceManager,
      final ProjectdocBlueprintService contentBlueprintService,
      final ContentBlueprint blueprint,
      final ContentTemplateRef contentTemplateRef,
      final String contentBlueprintId, final int numberOfTries)
  {
    this.spaceManager = spaceManager;
    this.contentBlueprintService = contentBlueprintService;
    this.blueprint = blueprint;
    this.contentTemplateRef = contentTemplateRef;
    this.contentBlueprintId = contentBlueprintId;
    this.numberOfTries = numberOfTries;
  }

  BlueprintPage createPage(final Map<String, Object> context,
      final ConfluenceUser creator, final Page parentPage)
      throws BlueprintIllegalArgumentException, BlueprintException
  {
    // Starts the countdown at numberOfTries; the private overload lowers it by one per
    // runtime-failure retry.
    return createPage(context, creator, parentPage, numberOfTries);
  }

  // Warning: use only for internal calls!
  @SuppressFBWarnings(value = "SECPR",
      justification = "Internal use only.")
  private BlueprintPage createPage(final Map<String, Object> createContext,
      final ConfluenceUser creator, final Page parentPage, final int counter)
      throws BlueprintIllegalArgumentException, BlueprintException
  {
    // Rebuilt on every call so the entity reflects the context as it is now, including any title
    // suffix written by an earlier attempt.
    final CreateBlueprintPageEntity createEntity =
        createEntity(createContext, blueprint, contentTemplateRef,
            contentBlueprintId, parentPage);

    try
    {
      try
      {
        return contentBlueprintService.createPage(createEntity, creator);
      }
      catch (final BlueprintIllegalArgumentException e)
      {
        // Only a duplicated title starts the renaming loop; any other error type falls through to
        // the rethrow below.
        if (e.getErrorType() == ResourceErrorType.DUPLICATED_TITLE)
        {
          // The following is an ugly workaround to automatically try and modify
          // the title by adding incrementing counters. We try it up to 99
          // times. If we fail, we let the exception bubble up.
          final String rawTitle =
              (String) createContext.get("projectdoc.doctype.common.title");
          // rawTitle is read once before the loop, so each pass replaces the suffix instead of
          // adding to it: "Plan" becomes "Plan #1", then "Plan #2", never "Plan #1 #2".
          for (int i = 1; i < 100; ++i)
          {
            // newContext is the same map object as createContext, so each put overwrites the title
            // in the map the caller passed in.
            final Map<String, Object> newContext = createContext;
            newContext.put("projectdoc.doctype.common.title",
                rawTitle + " #" + i);

            try
            {
              final CreateBlueprintPageEntity createEntity2 =
                  createEntity(newContext, blueprint, contentTemplateRef,
                      contentBlueprintId, parentPage);
              return contentBlueprintService.createPage(createEntity2, creator);
            }
            catch (BlueprintIllegalArgumentException e1)
            {
              // Failures on passes 1 to 98 move on to the next suffix; the failure on pass 99 is
              // rethrown.
              if (i >= 99)
              {
                throw e1;
              }
            }
          }
        }

        // Reached for non-duplicate error types, rethrowing the original exception.
        throw e;
      }
    }
    catch (final RuntimeException e)
    {
      // we retry the operation if it fails with a runtime exception
      if (parentPage != null && counter > 0)
      {
        // Retries happen only under a parent page and while the counter is positive. The pause is
        // 5000 ms plus a random share of 1000 ms.
        try
        {
          // give it a few seconds to breath
          Thread.sleep(5000 + (int) (1000 * Math.random()));
        }
        catch (final InterruptedException ee)
        {
          // nothing to do
        }

        // Recursion with counter - 1; starting at 3, the calls run with 3, 2, 1 and 0, and the one
        // with 0 rethrows.
        return createPage(createContext, creator, parentPage, counter - 1);
      }

      // Without a parent page no retry happens, whatever the counter says.
      throw e;
    }
  }

  private CreateBlueprintPageEntity createEntity(
      final Map<String, Object> createContext, final ContentBlueprint blueprint,
      final ContentTemplateRef contentTemplateRef,
      final String contentBlueprintId, final Page parentPage)
  {
    final String contentTemplateId = contentTemplateRef.getId().toString();
    final String contentTemplateKey = contentTemplateRef.getModuleCompleteKey();
    final String viewPermissionsUsers = "";
    // 0 stands for "no parent page" in the entity.
    final long parentPageId = parentPage != null ? parentPage.getId() : 0l;

    // Space key and title come from the context map under the projectdoc keys, so the context must
    // hold them before this is called.
    final String spaceKey =
        (String) createContext.get("projectdoc.doctype.common.spaceKey");
    final long spaceId = calcSpaceId(spaceKey);

    final CreateBlueprintPageEntity entity = new CreateBlueprintPageRestEntity(
        spaceKey, contentBlueprintId, contentTemplateId, contentTemplateKey,
        (String) createContext.get("projectdoc.doctype.common.title"),
        viewPermissionsUsers, parentPageId, blueprint.getModuleCompleteKey(),
        createContext, spaceId);
    return entity;
  }

  private long calcSpaceId(final String spaceKey)
  {
    // Yields 0 when no SpaceManager was injected or when the key names no existing space.
    if (spaceManager != null)
    {
      final Space space = spaceManager.getSpace(spaceKey);
      final long spaceId = space != null ? space.getId() : 0l;
      return spaceId;
    }
    else
    {
      return 0;
    }
  }
}
