#!/usr/bin/perl
# Stand-in (not the box's script) for /var/cisco/ngfwWebUi/bin/sseconnector.pl, the box's control of
# the cloud (SSE) connector process, which the web application runs through sudo as
# "sseconnector.pl enable|disable|restart|isEnabled". No connector process runs here: it counts as
# enabled, as on a new box whose cloud services are enabled, until disabled, which the file
# var/cisco/ngfwWebUi/sseconnector.disabled below its own root records (the folder holding
# var/cisco/ngfwWebUi/bin, "/" on the box). As the box's script (ProcessResponse), exit code 1 means
# success: enable, disable and restart exit 1 (restart 0 when the connector is disabled),
# isEnabled exits 1 when enabled and 0 when not.
use strict;
use warnings;

my ($action) = @ARGV;
die "usage: sseconnector.pl enable|disable|restart|isEnabled\n" unless defined $action;
(my $root = $0) =~ s{/var/cisco/ngfwWebUi/bin/[^/]+$}{};
$root = '' if $root eq $0;
my $disabled = "$root/var/cisco/ngfwWebUi/sseconnector.disabled";

if ($action eq 'enable') {
    unlink $disabled;
    exit 1;
} elsif ($action eq 'disable') {
    open(my $fh, '>', $disabled) or die "cannot write $disabled: $!\n";
    close($fh);
    exit 1;
} elsif ($action eq 'restart' || $action eq 'isEnabled') {
    exit(-e $disabled ? 0 : 1);
}
die "unknown action $action\n";
