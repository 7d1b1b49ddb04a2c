# Stand-in (not the box's module) for SF::UMPD::Policy::getTableData, which the bootstrap prints
# (UMPDBootstrap, "print Dumper(SF::UMPD::Policy::getTableData())") to see whether network discovery
# is among the device's policies: it answers the rows of the device policy table that
# SF::Global::setUnifiedManagerPolicyDeployment keeps in <root>/var/sf/pjb-stub/umpd_policies.json,
# each {type, uuid}.
package SF::UMPD::Policy;
use strict;
use warnings;
use PJBStub;

sub getTableData {
    return PJBStub::read_state('umpd_policies.json') || [];
}

1;
