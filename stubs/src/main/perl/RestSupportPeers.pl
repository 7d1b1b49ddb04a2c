#!/usr/bin/perl
# Stand-in (not the box's script) for /var/sf/bin/RestSupportPeers.pl, the box's script that keeps
# the peers it is managed by (the management centers it is registered with), which the web
# application runs through sudo (FirepowerAnalyticsUtils):
#   --command C --name NAME --host HOST --id UUID   adds a peer
#   --command R [--id UUID]                         reads one peer, or all of them
#   --command D --id UUID                           deletes a peer
# It keeps the peers in var/sf/peers/peer_map.json below its own root (the folder holding
# var/sf/bin, "/" on the box) and answers on one line the JSON that the callers parse: a peer
# {"id","name","host","status"}, a JSON array of them for a read of all. No management center
# contacts the box here, so an added peer stays PENDING; a deleted one is answered DELETED.
# Its exit codes are the script's (FirepowerAnalyticsPerlErrors): 0 done, 11-14 the peer map,
# 20 a missing argument, 21 an unknown command, 22 an id that is no uuid or is taken, 23 an empty
# name, 24 a host that is no host name or address, 30 no such peer, 31 a name already present.
use strict;
use warnings;
use Fcntl qw(:flock);
use File::Path qw(make_path);
use JSON::PP;

my $JSON = JSON::PP->new->canonical;

my %arg;
while (@ARGV) {
    my $key = shift @ARGV;
    fail(20, "unknown argument $key") unless $key =~ /^--(command|name|host|id)$/ && @ARGV;
    $arg{$1} = shift @ARGV;
}
my $command = $arg{command} // fail(20, 'no --command');
fail(21, "unknown command $command") unless $command =~ /^[CRD]$/;

(my $root = $0) =~ s{/var/sf/bin/[^/]+$}{};
$root = '' if $root eq $0;
my $dir = "$root/var/sf/peers";
eval { make_path($dir) unless -d $dir; 1 } or fail(14, "cannot create $dir");
open(my $lock, '>>', "$dir/peer_map.lock") or fail(11, "cannot open $dir/peer_map.lock: $!");
flock($lock, LOCK_EX) or fail(12, "cannot lock the peer map: $!");
my $map = "$dir/peer_map.json";
my $peers = {};
if (-e $map) {
    open(my $fh, '<', $map) or fail(11, "cannot read $map: $!");
    local $/;
    my $text = <$fh>;
    close($fh);
    $peers = eval { $JSON->decode($text) };
    fail(13, "$map holds no peer map") unless ref $peers eq 'HASH';
}

if ($command eq 'R') {
    if (!defined $arg{id}) {
        answer([ map { $peers->{$_} } sort keys %$peers ]);
    }
    answer($peers->{ $arg{id} } // fail(30, "no peer $arg{id}"));
}
my $id = $arg{id} // fail(20, 'no --id');
if ($command eq 'D') {
    my $peer = delete $peers->{$id} // fail(30, "no peer $id");
    keep();
    answer({ %$peer, status => 'DELETED' });
}
fail(20, 'no --name or --host') unless defined $arg{name} && defined $arg{host};
fail(22, "not a uuid: $id") unless $id =~ /^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$/;
fail(22, "peer $id exists") if $peers->{$id};
fail(23, 'empty name') unless $arg{name} =~ /\S/;
fail(24, "not a host: $arg{host}") unless host($arg{host});
fail(31, "name $arg{name} is present") if grep { $_->{name} eq $arg{name} } values %$peers;
$peers->{$id} = { id => $id, name => $arg{name}, host => $arg{host}, status => 'PENDING' };
keep();
answer($peers->{$id});

# a host name (labels of letters, digits and hyphens), an IPv4 or an IPv6 address
sub host {
    my ($host) = @_;
    return 1 if $host =~ /^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$/ && !grep { $_ > 255 } ($1, $2, $3, $4);
    return 1 if $host =~ /:/ && $host =~ /^[0-9a-fA-F:.]+$/ && $host =~ /^(?:[^:]*:){2,7}[^:]*$/;
    return length($host) <= 253 && $host =~ /^[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?(\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$/
        && $host !~ /^[\d.]+$/;
}

sub keep {
    open(my $fh, '>', "$map.new") or fail(11, "cannot write $map: $!");
    print $fh $JSON->encode($peers);
    close($fh) or fail(11, "cannot write $map: $!");
    rename("$map.new", $map) or fail(11, "cannot write $map: $!");
}

sub answer {
    print $JSON->encode($_[0]), "\n";
    exit 0;
}

sub fail {
    my ($code, $message) = @_;
    print "$message\n";
    exit $code;
}
