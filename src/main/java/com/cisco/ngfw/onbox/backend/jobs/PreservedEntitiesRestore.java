/*
 * Re-imports preserved entities at application startup, but only when the database was restored
 * from a backup. Spring injects both collaborators through the constructor. onSystemStartup asks
 * BackupRestoreUtils whether a restore happened and, if so, has PreservedEntitiesRegistry import
 * its entities.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.NgfwApplicationStartupListener;
import com.cisco.ngfw.onbox.backend.PreservedEntitiesRegistry;
import com.cisco.ngfw.onbox.backend.services.BackupRestoreUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(99)
public class PreservedEntitiesRestore implements NgfwApplicationStartupListener {

  private final BackupRestoreUtils backupRestoreUtils;
  private final PreservedEntitiesRegistry preservedEntitiesRegistry;

  @Autowired
  public PreservedEntitiesRestore(
      BackupRestoreUtils backupRestoreUtils, PreservedEntitiesRegistry preservedEntitiesRegistry) {
    this.backupRestoreUtils = backupRestoreUtils;
    this.preservedEntitiesRegistry = preservedEntitiesRegistry;
  }

  public void onSystemStartup(ContextRefreshedEvent contextRefreshedEvent) {
    // The refresh event itself is not read; on a boot without a restore nothing is imported.
    if (backupRestoreUtils.isDatabaseRestoredFromBackup()) {
      preservedEntitiesRegistry.importEntities();
    }
  }
}
