/*
 * Keeps the shared ObjectUuidSnortMapper's continent entries current. Creating a continent maps
 * its UUID to one generated from its code, and deleting it drops the entry. Updates leave the
 * mapping alone.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.policyobjectmap.custommappers;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.deployment.sqlite.CustomSnortMapper;
import com.cisco.ngfw.onbox.deployment.sqlite.policyobjectmap.ObjectUuidSnortMapper;
import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.utils.UUIDUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ContinentCustomSnortMapper implements CustomSnortMapper<Continent> {

    private final ObjectUuidSnortMapper uuidSnortMapper;

    @Autowired
    public ContinentCustomSnortMapper(ObjectUuidSnortMapper uuidSnortMapper) {
        this.uuidSnortMapper = uuidSnortMapper;
    }

    @Override
    public void handleCreate(Continent entity, DeltaGenContext context) {
        // Uses the same code-based generation as the mapper's initial seeding, so created and
        // seeded continents map alike.
        uuidSnortMapper.updateMapping(entity.getUuid(), UUIDUtils.generateContinentUuid(entity.getCode()));
    }

    /**
     * Because nothing happens here, a code change on an existing continent keeps the UUID
     * generated from its earlier code.
     */
    @Override
    public void handleUpdate(Continent entity, DeltaGenContext context) {
        // nop
    }

    @Override
    public void handleDelete(Continent entity, DeltaGenContext context) {
        uuidSnortMapper.removeMapping(entity.getUuid());
    }

}
