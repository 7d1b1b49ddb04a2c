# Stand-in (not the box's module) for SF::Files::FilePolicy::deleteCannedFilePolicies, which the web
# application's upgrade bootstrap calls with the uuids of the canned file policies
# (FilePolicyBootstrap) to drop the box's own copies of them. The stand-ins keep no file policies,
# so there is nothing to drop: it checks the uuids and answers them as deleted.
package SF::Files::FilePolicy;
use strict;
use warnings;

sub deleteCannedFilePolicies {
    my @uuids = @_;
    for my $uuid (@uuids) {
        die "not a uuid: " . (defined $uuid ? $uuid : 'null') . "\n"
            unless defined $uuid && !ref $uuid && $uuid =~ /^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$/;
    }
    return \@uuids;
}

1;
