/*
 * Builds the list of phase executions that will process the given pages, receiving the page count
 * the caller has already determined.
 */
package de.cytetix.projectdoc.atlassian.confluence.admin.refresh.task;

import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.exec.PhaseExecution;
import de.cytetix.projectdoc.atlassian.confluence.admin.refresh.source.ConfluencePageIterator;

import java.util.List;

public interface ExecutionsProvider {
    List<PhaseExecution> createExecutions(ConfluencePageIterator pages,
                                        int pageCount);

}
