#!/usr/bin/perl
# Stand-in (not the box's script) for /var/cisco/ngfwWebUi/bin/sseconnector.pl, the box's control of
# the cloud (SSE) connector process, which the web application runs through sudo as
# "sseconnector.pl enable|disable|restart|isEnabled". No connector process runs here: the enabled
# state is the file var/cisco/ngfwWebUi/sseconnector.enabled below its own root (the folder holding
# var/cisco/ngfwWebUi/bin, "/" on the box). As the box's script (ProcessResponse), exit code 1 means
# success: enable, disable and restart exit 1 (restart 0 when the connector is not enabled),
# isEnabled exits 1 when enabled and 0 when not.
use strict;
use warnings;

my ($action) = @ARGV;
die "usage: sseconnector.pl enable|disable|restart|isEnabled\n" unless defined $action;
(my $root = $0) =~ s{/var/cisco/ngfwWebUi/bin/[^/]+$}{};
$root = '' if $root eq $0;
my $state = "$root/var/cisco/ngfwWebUi/sseconnector.enabled";

if ($action eq 'enable') {
    open(my $fh, '>', $state) or die "cannot write $state: $!\n";
    close($fh);
    exit 1;
} elsif ($action eq 'disable') {
    unlink $state;
    exit 1;
} elsif ($action eq 'restart' || $action eq 'isEnabled') {
    exit(-e $state ? 1 : 0);
}
die "unknown action $action\n";
