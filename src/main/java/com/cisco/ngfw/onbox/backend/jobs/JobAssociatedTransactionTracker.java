package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.models.JobExecution;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * This class tracks job-associated transactions to ensure the active job doesn't run simultaneously with an active
 * transaction that has modified the entity associated with that job.
 * Entries are keyed by the simple class name of the job execution. A job whose entry is present waits for it to be
 * removed before it starts.
 */
@Component
public class JobAssociatedTransactionTracker {
  private Set<String> transactionIds;

  public JobAssociatedTransactionTracker() {
    this.transactionIds = new HashSet<>();
  }

  /**
   * Keyed by simple class name, so every execution of the same class shares one entry. Two classes
   * with the same simple name in different packages also collide.
   */
  public synchronized Boolean contains(JobExecution jobExecution) {
    return transactionIds.contains(jobExecution.getClass().getSimpleName());
  }

  /**
   * Returns false when no entry existed, so a second remove is harmless.
   */
  public synchronized Boolean remove(JobExecution jobExecution) {
    return transactionIds.remove(jobExecution.getClass().getSimpleName());
  }

  /**
   * Returns false on a duplicate add. A single remove then clears the entry even if several
   * transactions added it.
   */
  public synchronized Boolean add(JobExecution jobExecution) {
    return transactionIds.add(jobExecution.getClass().getSimpleName());
  }
}
