# Stand-in (not the box's module) for SF::Global::setUnifiedManagerPolicyDeployment, which the
# bootstrap runs when the device's policies have no network discovery (UMPDBootstrap): it adds the
# network discovery policy to the device policy table that SF::UMPD::Policy::getTableData reads
# (<root>/var/sf/pjb-stub/umpd_policies.json).
package SF::Global;
use strict;
use warnings;
use PJBStub;

sub setUnifiedManagerPolicyDeployment {
    my $rows = PJBStub::read_state('umpd_policies.json') || [];
    if (!grep { $_->{type} eq 'NetworkDiscovery' } @$rows) {
        push(@$rows, { type => 'NetworkDiscovery', uuid => PJBStub::new_uuid() });
        PJBStub::write_state('umpd_policies.json', $rows);
    }
    return 1;
}

1;
