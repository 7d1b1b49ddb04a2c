# Stand-in (not the box's module) for SF::Files::FilePolicy::deleteCannedFilePolicies, which the web
# application's upgrade bootstrap calls with the uuids of the canned file policies
# (FilePolicyBootstrap) to drop the box's own copies of them. The stand-ins keep no file policies,
# so there is nothing to drop: it checks the uuids and answers them as deleted.
package SF::Files::FilePolicy;
use strict;
use warnings;
use PJBStub;

sub deleteCannedFilePolicies {
    my @uuids = @_;
    PJBStub::uuid($_) for @uuids;
    return \@uuids;
}

1;
