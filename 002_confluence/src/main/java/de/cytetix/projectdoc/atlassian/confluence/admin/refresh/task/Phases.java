/*
 * Runs a space refresh as an ordered series of weighted phase executions and reports its progress.
 * execute first counts the pages by walking the iterator, then chooses an ExecutionsProvider from
 * the configured DocumentProcessingMode and lets it create the executions for those pages. The
 * progress meter's total is the page count multiplied by the sum of all phase weights. Each
 * execution then runs in list order, with its localized name set as the status. The single
 * PhaseExecutionReport is created in the constructor from the same progress meter and handed to
 * every provider. After all phases finish, the report receives a final processed-pages message and
 * is returned to the caller.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecutionReport;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases.RebuildExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases.RefreshExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases.RepairExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases.RepopulateExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases.RevalidateExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task.phases.UpdateDocumentPropagationService;
import de.cytetix.projectdoc.atlassian.confluence.admin.space.SpaceAdminCenter;
import de.cytetix.projectdoc.atlassian.confluence.cache.ProjectdocDocumentConfluenceCache;
import de.cytetix.projectdoc.atlassian.confluence.persistence.ProjectdocDocumentService;
import de.cytetix.projectdoc.atlassian.confluence.tools.fragments.ProjectdocPageFragmentsService;
import de.cytetix.projectdoc.atlassian.confluence.tools.namerefs.NameRefService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Phases {
    private static final Logger LOG = LoggerFactory.getLogger(Phases.class);

    private final RefreshSpacesConfig config;
    private final I18NBean i18n;
    private final ProgressMeter progress;
    private final ConfluenceIndexer luceneIndexer;
    private final SpaceAdminCenter spaceAdminCenter;
    private final ProjectdocDocumentService documentService;
    private final ProjectdocPageFragmentsService pageFragmentsService;
    private final ProjectdocDocumentConfluenceCache confluenceCache;
    private final NameRefService nameRefService;
    private final TxManagedService txManager;
    private final DocumentReindexUpdater documentReindexUpdater;
    private final UpdateDocumentPropagationService updateDocumentPropagationService;
    private final TransactionTemplate transactionTemplate;

    /**
     * One report per Phases instance, shared with whichever execution provider is chosen; execute
     * sets its message and returns this same object.
     */
    private final PhaseExecutionReport report;

    Phases(final RefreshSpacesConfig config, final I18NBean i18n, final ProgressMeter progress,
           final ConfluenceIndexer luceneIndexer, final SpaceAdminCenter spaceAdminCenter, ProjectdocDocumentService documentService,
           final ProjectdocPageFragmentsService pageFragmentsService, final ProjectdocDocumentConfluenceCache confluenceCache, final NameRefService nameRefService,
           final TxManagedService txManager, final DocumentReindexUpdater documentReindexUpdater,
           final UpdateDocumentPropagationService updateDocumentPropagationService,
           final TransactionTemplate transactionTemplate) {
        this.config = config;
        this.i18n = i18n;
        this.progress = progress;
        this.luceneIndexer = luceneIndexer;
        this.spaceAdminCenter = spaceAdminCenter;
        this.documentService = documentService;
        this.pageFragmentsService = pageFragmentsService;

        // The report is bound to the same progress meter that execute updates with status texts
        // and the total count.
        this.report = new PhaseExecutionReport(progress);

        this.confluenceCache = confluenceCache;
        this.nameRefService = nameRefService;
        this.txManager = txManager;
        this.documentReindexUpdater = documentReindexUpdater;
        this.updateDocumentPropagationService = updateDocumentPropagationService;
        this.transactionTemplate = transactionTemplate;
    }

    public PhaseExecutionReport execute(final ConfluencePageIterator pages) {
        // Counting takes a full pass over the iterator before the same iterator is handed to the
        // executions.
        final int pageCount = progressTotalCount(pages);

        final String processPagesMessage =
                i18n.getText("de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.startProcessingPages",
                        new Object[] {pageCount});
        // The start message carries the page count as its single i18n argument.
        progress.setStatus(processPagesMessage);

        // With zero pages no provider is created and no phase runs; the report still gets the
        // processed message, with a count of 0.
        if (pageCount > 0) {
            final ExecutionsProvider executionsProvider = createExecutionsProvider();
            final List<PhaseExecution> executions =
                    executionsProvider.createExecutions(pages, pageCount);
            logExecutions(executions);

            // Worked example: 120 pages and two phases with weights 1 and 2 give weights 3 and a
            // total of 360 progress units.
            final int weights = calcWeights(executions);
            final int phaseCount = executions.size();
            final int totalCount = pageCount * weights;
            progress.setTotalObjects(totalCount);

            int currentCount = 0;
            int currentPhase = 0;
            // Phases run strictly in the order the provider returned them, and each one finishes
            // before the next one starts.
            for (final PhaseExecution phaseExecution : executions) {
                final String phaseName = i18n.getText(phaseExecution.getName());

                if (LOG.isDebugEnabled()) {
                    LOG.debug(".... starting phase execution {} with weight {} ({}) ...", phaseName, phaseExecution.getWeight(),
                            phaseExecution.getClass());
                }

                progress.setStatus(phaseName);

                phaseExecution.execute();

                final int currentWeight = phaseExecution.getWeight();
                currentPhase++;
                // After each phase the count grows by its weight times the page count, for example
                // 120 after the weight-1 phase and 360 after the weight-2 phase. The value only
                // feeds the debug message below; this loop does not advance the meter itself.
                currentCount += (currentWeight * pageCount);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("{}. {}: Processed {} of {} steps in {} phases.", currentPhase, phaseName, currentCount, totalCount, phaseCount);
                }
            }
        }

        final String message =
                i18n.getText("de.cytetix.projectdoc.atlassian.confluence.admin.rebuild.task.processedPages",
                        new Object[] {pageCount});
        this.report.setMessage(message);

        return this.report;
    }

    /**
     * Builds the multi-line listing only when debug logging is on, so the localized lookups are
     * skipped otherwise.
     */
    private void logExecutions(final List<PhaseExecution> executions) {
        if (LOG.isDebugEnabled()) {
            final StringBuilder buffer = new StringBuilder(128);

            for (final PhaseExecution phaseExecution : executions) {
                final String phaseName = i18n.getText(phaseExecution.getName());

                buffer.append('\n').append(phaseName).append(" with weight ").
                        append(phaseExecution.getWeight()).
                        append(" (").append(phaseExecution.getClass().getName()).append(')');
            }

            LOG.debug("Configured executions to process:{}", buffer);
        }
    }

    /**
     * REFRESH and UPDATE share the refresh executions, while UPGRADE, REBUILD and any unmatched
     * mode fall through to the rebuild executions. REPAIR is the only branch that uses the
     * DocumentReindexUpdater, and it receives no Lucene indexer.
     */
    private ExecutionsProvider createExecutionsProvider() {
        final DocumentProcessingMode mode = config.getMode();
        switch (mode) {
            case REFRESH:
            case UPDATE:
                return RefreshExecution.create(spaceAdminCenter, documentService, luceneIndexer, i18n, report, txManager,
                                transactionTemplate, updateDocumentPropagationService);
            case REPOPULATE:
                return RepopulateExecution.create(spaceAdminCenter, documentService, luceneIndexer, pageFragmentsService,
                        confluenceCache, nameRefService, updateDocumentPropagationService,
                        txManager, transactionTemplate, i18n, report);
            case REVALIDATE:
                return RevalidateExecution.create(spaceAdminCenter, documentService, luceneIndexer, i18n, report,
                        txManager, transactionTemplate);
            case REPAIR:
                return RepairExecution.create(spaceAdminCenter, documentService, documentReindexUpdater, i18n, report);
            case UPGRADE:
            case REBUILD:
            default:
                return RebuildExecution.create(spaceAdminCenter, documentService, luceneIndexer, pageFragmentsService, confluenceCache,
                                               nameRefService, updateDocumentPropagationService,
                                               txManager, transactionTemplate, i18n, report);
        }
    }

    /**
     * Walks the whole iterator only to count it; the pages themselves are ignored here.
     */
    private int progressTotalCount(final ConfluencePageIterator pages) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Starting to count pages ...");
        }

        int counter = 0;
        for (Page ignored : pages) {
            counter++;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Found {} pages to process.", counter);
        }

        return counter;
    }

    /**
     * Sums the weights of all executions; an empty list gives 0, which would make the progress
     * total 0.
     */
    private int calcWeights(List<PhaseExecution> executions) {
        int counter = 0;
        for(PhaseExecution execution : executions) {
            counter += execution.getWeight();
        }

        return counter;
    }
}
