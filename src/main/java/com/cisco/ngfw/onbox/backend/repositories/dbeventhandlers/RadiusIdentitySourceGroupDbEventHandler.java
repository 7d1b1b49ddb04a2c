/*
 * Keeps RADIUS identity source groups consistent across database events. Before a create or edit,
 * the group's sources are recorded as an ordered UUID list. After a read, that list is used to
 * rebuild the source list in the same order. Deleting a group first deletes the local users bound
 * to it and evicts their cache entries. After an edit, each AAA setting that references the group
 * has its status map reset, and SSH settings are reloaded with the stored group and pushed to the
 * syncer.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
import com.cisco.ngfw.onbox.backend.services.AAAIdentitySourceStatusManager;
import com.cisco.ngfw.onbox.backend.services.NGFWSyncerResolver;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.auth.IdentitySourceProtocolType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RadiusIdentitySourceGroupDbEventHandler extends ConfigEntityDbEventHandlerBase<RadiusIdentitySourceGroup> {

    @Autowired
    AAAIdentitySourceStatusManager aaaIdentitySourceStatusManager;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    UserRepository userRepository;

    @Autowired
    NGFWCache ngfwCache;

    @Autowired
    NGFWSyncerResolver ngfwSyncerResolver;

    /**
     * Restores the source order stored in the UUID list, since the loaded sources may not keep it.
     * UUIDs with no matching source are skipped.
     */
    public void afterDbReadEvent(Collection<RadiusIdentitySourceGroup> entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        for (RadiusIdentitySourceGroup radiusProviderGroup : entities) {
            // The LinkedHashSet keeps the UUID list's order and drops repeats; for example, UUIDs
            // [b, a, b] with loaded sources [a, b] yield [b, a].
            LinkedHashSet<RadiusIdentitySource> radiusProviderLinkedHashSet = new LinkedHashSet<>();
            for (String radiusProviderUuid : radiusProviderGroup.getRadiusIdentitySourceUuids()) {
                for (RadiusIdentitySource radiusProvider : radiusProviderGroup.getRadiusIdentitySources()) {
                    if (radiusProvider.getUuid().equals(radiusProviderUuid)) {
                        radiusProviderLinkedHashSet.add(radiusProvider);
                        // For each UUID, only the first source with a matching UUID is taken.
                        break;
                    }
                }
            }
            // Sources whose UUID is absent from the stored list are dropped from the group here.
            radiusProviderGroup.setRadiusIdentitySources(new ArrayList<>(radiusProviderLinkedHashSet));
        }
   }

    @Override
    public void beforeDbWriteEvent(RadiusIdentitySourceGroup entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Comparing from the enum constant's side means a null event type simply matches neither
        // branch.
        if (DbEventParams.DbEventType.DEL.equals(dbEventParams.getDbEventType())) {
            // Fetches all users with no sort and -1 limits so the whole list is scanned for the
            // group being deleted.
            EntityList<User> users = userRepository.getAll(ConfigurationEntityRepository.NO_SORT, -1l, -1l,
                    new RepositoryParam().userName(""));
            for (User user : users.getEntities()) {
                // Users with no identity source id are skipped, and nothing is deleted when the
                // group has no uuid.
                if ((user.getIdentitySourceId() != null) && (entity.getUuid() != null)
                        && user.getIdentitySourceId().equals(entity.getUuid())) {
                    // Local users tied to the deleted group are removed together with their cache
                    // entry, keyed by user name.
                    userRepository.delete(user.getUuid(), repositoryParam);
                    ngfwCache.removeKey(user.getName());
                }
            }
        } else if (DbEventParams.DbEventType.EDIT.equals(dbEventParams.getDbEventType())
                || DbEventParams.DbEventType.CREATE.equals(dbEventParams.getDbEventType())) {
            // Stores the sources' order as UUIDs so afterDbReadEvent can rebuild the same order on
            // read.
            ArrayList<String> radiusIdentitySourceIds = new ArrayList<>();
            for (RadiusIdentitySource radiusIdentitySource : entity.getRadiusIdentitySources()) {
                radiusIdentitySourceIds.add(radiusIdentitySource.getUuid());
            }
            // Other event types leave the stored UUID list untouched.
            entity.setRadiusIdentitySourceUuids(radiusIdentitySourceIds);
        }
    }

    @Override
    public void afterDbWriteEvent(RadiusIdentitySourceGroup entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Only edits trigger this follow-up; creates and deletes return without touching AAA
        // settings.
        if (dbEventParams.getDbEventType().equals(DbEventParams.DbEventType.EDIT)) {
            // Every AAA setting is loaded and checked, since any of them may reference the edited
            // group.
            Collection<AAASetting> aaaSettings = configurationEntityRepository.getAll(AAASetting.class, repositoryParam).getEntities();
            for (AAASetting aaaSetting : aaaSettings) {
                IdentitySourceBase identitySourceGroup = aaaSetting.getIdentitySourceGroup();
                // The instanceof test keeps groups of other identity source types from matching,
                // even if their uuid were equal.
                if (identitySourceGroup instanceof RadiusIdentitySourceGroup
                        && identitySourceGroup.getUuid().equals(entity.getUuid())) {
                    // Resets the status for the edited group in every setting that uses it; only
                    // SSH settings are re-synced as well.
                    aaaIdentitySourceStatusManager.initializeIdentitySourceStatusMap(entity);
                    if (IdentitySourceProtocolType.SSH.equals(aaaSetting.getProtocolType())) {
                        // The group is fetched again by uuid after the write, so the synced
                        // setting carries the stored, edited group instead of the reference the
                        // setting already held.
                        aaaSetting.setIdentitySourceGroup(configurationEntityRepository.getObjectByUuid(
                                RadiusIdentitySourceGroup.class, aaaSetting.getIdentitySourceGroup().getUuid(), repositoryParam));
                        // Only SSH settings reach the syncer; settings with other protocol types
                        // get just the status reset.
                        ngfwSyncerResolver.update(AAASetting.class, aaaSetting);
                    }
                }
            }
        }
    }
}
