# Stand-in (not the box's module) for SF::TimeService::write_ntpd_conf, which the web application
# calls with the NTP servers of the device's NTP setting (NTPSyncer, when it is created and
# saved): one argument, the servers' names joined by commas (none when the setting has no server).
# It writes the time daemon's configuration, etc/ntp.conf below the root, a "server NAME" line for
# each, and answers {servers: [NAME...]}.
package SF::TimeService;
use strict;
use warnings;
use File::Path qw(make_path);
use PJBStub;

sub write_ntpd_conf {
    my ($servers) = @_;
    die "write_ntpd_conf wants [\"NAME,NAME...\"]\n" unless @_ <= 1 && !ref $servers;
    my @servers = defined $servers ? split(/,/, $servers, -1) : ();
    for my $server (@servers) {
        die "not an NTP server: \"$server\"\n" unless $server =~ /^[\w.:-]+$/;
    }
    my $dir = PJBStub::root() . '/etc';
    make_path($dir) unless -d $dir;
    PJBStub::write_file("$dir/ntp.conf", join('', map { "server $_\n" } @servers));
    return { servers => \@servers };
}

1;
