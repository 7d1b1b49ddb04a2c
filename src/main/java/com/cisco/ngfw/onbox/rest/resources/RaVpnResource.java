/*
 * Adds related data to RA VPN reads: each returned RaVpn gets all group policies and, when exactly
 * one exists, the DAP entry. Both are loaded from entityRepository with a RepositoryParam set to
 * non-draft, an empty user name and zero reference levels. getEntity and getEntities apply the
 * same enrichment, and the list path builds a fresh RepositoryParam and queries again for each
 * RaVpn.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.vpn.ravpn.DAPXml;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;

import java.util.Collection;
import java.util.TreeSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RaVpnResource extends ConfigEntityResource<RaVpn> {

    @Override
    protected RaVpn getEntity(Class<RaVpn> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        RaVpn raVpn = super.getEntity(entityClass, uuid, serviceParam);
        // The same param is reused for the DAP lookup inside attachDAP.
        RepositoryParam param = new RepositoryParam();
        param.asDraft(false).userName("").numRefLevels(0);
        EntityList<RaVpnGroupPolicy> groupPolicyList =
                entityRepository.getAll(RaVpnGroupPolicy.class, param);
        // Group policies are set only when at least one exists, so an empty repository leaves the
        // entity's policies as loaded. The TreeSet orders the policies by the natural ordering of
        // RaVpnGroupPolicy; if that type were not Comparable, construction would throw
        // ClassCastException.
        if (groupPolicyList != null && groupPolicyList.getCount() > 0 && raVpn != null) {
            raVpn.setGroupPolicies(new TreeSet<RaVpnGroupPolicy>(groupPolicyList.getEntities()));
        }
        // attachDAP is called even when raVpn is null; it never dereferences a null raVpn.
        attachDAP(raVpn, param);
        return raVpn;
    }

    /**
     * Sets the DAP only when the repository holds exactly one DAPXml; with a count of 0 or 2, for
     * example, the RaVpn's DAP is left unchanged.
     */
    private void attachDAP(RaVpn raVpn, RepositoryParam param) {
        EntityList<DAPXml> dap =
                entityRepository.getAll(DAPXml.class, param);
        if (raVpn != null && dap != null && dap.getCount() == 1) {
            raVpn.setDap(dap.getEntities().iterator().next());
        }
    }

    @Override
    protected EntityList<RaVpn> getEntities(Class<RaVpn> entityClass, Collection<String> sortBy,
                                            Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        EntityList<RaVpn> raVpnEntities =
                super.getEntities(entityClass, sortBy, skip, limit, serviceParam);
        // A null or empty result is returned unchanged, with no repository queries.
        if (raVpnEntities != null && raVpnEntities.getCount() > 0) {
            Collection<RaVpn> raVpns = raVpnEntities.getEntities();
            for (RaVpn raVpn : raVpns) {
                // The group-policy and DAP queries run once per RaVpn; a page of 3 entries issues
                // 3 group-policy queries and 3 DAP queries.
                RepositoryParam param = new RepositoryParam();
                param.asDraft(false).userName("").numRefLevels(0);
                EntityList<RaVpnGroupPolicy> groupPolicyList =
                        entityRepository.getAll(RaVpnGroupPolicy.class, param);
                if (groupPolicyList != null && groupPolicyList.getCount() > 0 && raVpn != null) {
                    raVpn.setGroupPolicies(new TreeSet<RaVpnGroupPolicy>(groupPolicyList.getEntities()));
                }
                attachDAP(raVpn, param);
            }
        }
        return raVpnEntities;
    }
}
