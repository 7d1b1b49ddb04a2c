/*
 * Fills a diff object, which starts from prepareEntity's all-null state, with the values of
 * compared wherever they differ from comparedTo. CliBuilder then turns the non-null fields into
 * option commands.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.models.vpn.ravpn.DapAuthorizationAttributes;

import java.util.Objects;

public class DapAuthorizationAttributesDiffGenerator extends EntityDiffGenerator<DapAuthorizationAttributes> {

    @Override
    protected DapAuthorizationAttributes prepareEntity() {
        DapAuthorizationAttributes attrs = new DapAuthorizationAttributes();
        attrs.setAction(null);
        attrs.setDapRecordName(null);
        attrs.setMessage(null);
        attrs.setNetworkAcl(null);
        attrs.setPriority(null);
        return attrs;
    }

    @Override
    protected void getDiff(DapAuthorizationAttributes diff, DapAuthorizationAttributes compared, DapAuthorizationAttributes comparedTo) {
        // The record name is always copied, so the diff still names its record; it is not in the
        // option list.
        diff.setDapRecordName(comparedTo.getDapRecordName());
        // Compared by reference with !=, not by equals.
        if (comparedTo.getAction() != compared.getAction()) {
            diff.setAction(compared.getAction());
        }
        // A network ACL counts only when compared has one and comparedTo lacks one or has a
        // different UUID. A missing ACL on compared records nothing in this direction.
        if (compared.getNetworkAcl() != null && (comparedTo.getNetworkAcl() == null ||
                !compared.getNetworkAcl().getUuid().equals(comparedTo.getNetworkAcl().getUuid())))
        {
            diff.setNetworkAcl(compared.getNetworkAcl());
        }
        if (!Objects.equals(comparedTo.getMessage(), compared.getMessage())) {
            diff.setMessage(compared.getMessage());
        }
        if (!Objects.equals(comparedTo.getPriority(), compared.getPriority())) {
            diff.setPriority(compared.getPriority());
        }
    }
}
