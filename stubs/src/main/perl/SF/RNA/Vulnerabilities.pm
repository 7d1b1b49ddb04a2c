# Stand-in (not the box's module) for SF::RNA::Vulnerabilities::GetVDBVersionMap, which the web
# application asks for the installed VDB (VDBVersionBootstrap, ApplicationBootstrap): it answers
# {dev_version, dev_build, date} from the lines CURRENT_VERSION=, CURRENT_BUILD= and RELEASE_DATE= of
# the VDB's <root>/var/vdb/vdb.conf (the file whose CURRENT_APPID_VER and CURRENT_NAVL_VER the web
# application reads itself).
package SF::RNA::Vulnerabilities;
use strict;
use warnings;
use PJBStub;

sub GetVDBVersionMap {
    my $file = PJBStub::root() . '/var/vdb/vdb.conf';
    my %conf = PJBStub::conf(PJBStub::read_file($file) // die "no VDB installed: $file: $!\n");
    for my $key (qw(CURRENT_VERSION CURRENT_BUILD RELEASE_DATE)) {
        die "$file has no $key\n" unless defined $conf{$key} && length $conf{$key};
    }
    return { dev_version => $conf{CURRENT_VERSION}, dev_build => $conf{CURRENT_BUILD}, date => $conf{RELEASE_DATE} };
}

1;
