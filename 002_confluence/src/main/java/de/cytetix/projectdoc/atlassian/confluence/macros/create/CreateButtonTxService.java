/*
 * Renders a create-from-blueprint button through Confluence's CreateButtonService inside a
 * transaction from the TransactionTemplate, and turns the outcome into a BlueprintRenderResult.
 * Returned markup becomes a success result. Any RuntimeException from the service becomes a
 * failure result that carries the module key and the blueprint ID, so callers check isSuccessful
 * instead of handling exceptions.
 */
package de.cytetix.projectdoc.atlassian.confluence.macros.create;

import com.atlassian.confluence.plugins.createcontent.api.services.CreateButtonService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps Confluence's service for rendering buttons to create content from
 * templates and captures exceptions thrown by the service. This service will
 * capture {@link RuntimeException} and return a dedicated result.
 *
 */
public class CreateButtonTxService {

  //
  // CONSTANTS
  //

  private static final Logger LOG =
      LoggerFactory.getLogger(CreateButtonTxService.class);

  //
  // FIELDS
  //

  private final CreateButtonService createButtonService;
  private final TransactionTemplate transactionTemplate;

  //
  // CONSTRUCTION
  //

  public CreateButtonTxService(final CreateButtonService createButtonService,
      final TransactionTemplate transactionTemplate) {
    this.createButtonService = createButtonService;
    this.transactionTemplate = transactionTemplate;
  }

  //
  // OPERATIONS
  //

  public BlueprintRenderResult renderBlueprintButton(final Space space,
      final String contentBlueprintId, final String blueprintModuleCompleteKey,
      @Nullable final String buttonLabelKey,
      @Nullable final String newPageTitle) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Rendering blueprint button with blueprint ID {} for module {} ...", contentBlueprintId, blueprintModuleCompleteKey);
    }
    // The callback's return value is the method's result. The exception is caught inside the
    // callback, so the transaction template sees a normal return rather than a thrown exception.
    return transactionTemplate.execute(() -> {
      try {
        final String content =
            createButtonService.renderBlueprintButton(space, contentBlueprintId,
                blueprintModuleCompleteKey, buttonLabelKey, newPageTitle);

        return BlueprintRenderResult.success(content);
      } catch (final RuntimeException e) {
        return BlueprintRenderResult
            .failure(blueprintModuleCompleteKey, contentBlueprintId);
      }
    });
  }
}
