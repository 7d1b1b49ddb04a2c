# Stand-in (not the box's module) for SF::GeoLocation::loadGeoDBVersion, which the web application
# asks for the installed geolocation database after an update (GeoLocationBootstrap): it answers
# {geodb_version, country_code_map_version} from the lines GEODB_VERSION= and
# COUNTRY_CODE_MAP_VERSION= of <root>/var/vdb/geodb.conf, which a geolocation package installs
# (SF::OnboxManualUpdateUtils).
package SF::GeoLocation;
use strict;
use warnings;
use PJBStub;

sub loadGeoDBVersion {
    my $file = PJBStub::root() . '/var/vdb/geodb.conf';
    my %conf = PJBStub::conf(PJBStub::read_file($file)
        // die "no geolocation database installed: $file\n");
    die "$file has no GEODB_VERSION\n" unless length($conf{GEODB_VERSION} // '');
    return { geodb_version => $conf{GEODB_VERSION}, country_code_map_version => $conf{COUNTRY_CODE_MAP_VERSION} // '' };
}

1;
