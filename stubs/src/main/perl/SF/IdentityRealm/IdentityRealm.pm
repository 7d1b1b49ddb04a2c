# Stand-in (not the box's module) for SF::IdentityRealm::IdentityRealm::refreshRealm, which the web
# application runs through the bare "perl -MFlyLoader" with a realm's uuid after each deployment
# (RefreshRealmTask, DirectoryUserDownloadUtils): it downloads the realm's users and groups again
# from its directory into the box's database, as SF::LDAP::on_demand_download does, and answers
# {users, groups}, the numbers found.
package SF::IdentityRealm::IdentityRealm;
use strict;
use warnings;
use SF::LDAP;

sub refreshRealm {
    my ($uuid) = @_;
    die "refreshRealm wants a realm uuid\n" unless @_ == 1 && defined $uuid && !ref $uuid;
    return SF::LDAP::on_demand_download($uuid);
}

1;
