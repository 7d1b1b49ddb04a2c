# Stand-in (not the box's module) for GetCSDTroubleshoot.pm: prints this box's sensor id (made once
# and kept) on the first line and its IPv4 addresses, comma separated, on the second.
use strict;
use warnings;
use File::Basename qw(dirname);
use lib dirname($0);
use CSDStub;

my $idFile = CSDStub::state_dir() . '/sensor_id';
my $sensorId = CSDStub::read_file($idFile);
unless (defined $sensorId) {
    $sensorId = CSDStub::read_file('/proc/sys/kernel/random/uuid');
    CSDStub::write_file($idFile, $sensorId);
}
print "$sensorId\n";
my @ips = grep { /^\d+\.\d+\.\d+\.\d+$/ } split(/\s+/, `hostname -I 2>/dev/null` || '');
print join(',', @ips), "\n" if @ips;
