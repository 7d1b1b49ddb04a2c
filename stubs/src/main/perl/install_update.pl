#!/usr/bin/perl
# Stand-in (not the box's program) for /ngfw/usr/local/sf/bin/install_update.pl, the box's installer,
# which the web application runs through sudo on the uploaded package (var/upgrade/files):
#   install_update.pl --detach --readiness-check PACKAGE   (UpgradeReadinessJob)
#   install_update.pl PACKAGE --detach [--auto_upgrade_cancel true|false]   (UpgradeFileUtils)
# It reads the package's metadata with SF::Update's stand-in (GetUpdateInfo)
# and checks it against the box (its root is the folder holding usr/local/sf/bin; etc/sf/ims.conf
# gives the box's SWVERSION, SWBUILD and MODELNUMBER): the package (its metadata and checksum), the
# model, the version (UPGRADE_FROM <= the box's < VERSION, parts after '-' aside) and the disk space
# (ROOT_DISK_NEEDED KB free below the root). With --detach it goes on in the background once it has
# started, a second apart a step:
# - the readiness check writes var/upgrade/readiness/PACKAGE.log, where fdm_upgrade_status.py -u reads
#   it: a line a step, TIME STATE PERCENT MESSAGE (TIME in UTC, 2024-05-02T10:00:00Z): the start,
#   each check (IN_PROGRESS when it passed, FAILED with its failure) and the end, SUCCESS when every
#   check passed, else FAILED;
# - the install refuses a package that fails a check, or an upgrade while one is under way
#   ("Fatal error: ..." lines, then "Update failed", exit 1); otherwise it writes the upgrade's
#   status log var/upgrade/status.log anew in the same form (the steps IN_PROGRESS, the end
#   COMPLETED), keeps the box's version for a revert in var/upgrade/revert.conf (REVERT_VERSION,
#   SPACE_KB, TIMESTAMP; getRevertInfo.sh and ftd_update_mgr.sh read it) and prints
#   "Update started"; while it runs, var/upgrade/install.pid holds its process id (a cancel ends it). The box reboots into the new version, which this stand-in does not do: the
#   box's files keep their version.
use strict;
use warnings;
use FindBin;
use lib "$FindBin::Bin/../../../../var/sf/lib/perl/5.24.4";
use File::Path qw(make_path);
use POSIX qw(setsid strftime);
use SF::Update;

(my $root = $FindBin::Bin) =~ s{/usr/local/sf/bin$}{};
my (%opt, @files);
while (@ARGV) {
    my $arg = shift @ARGV;
    if ($arg eq '--detach') { $opt{detach} = 1 }
    elsif ($arg eq '--readiness-check') { $opt{readiness} = 1 }
    elsif ($arg eq '--auto_upgrade_cancel') { $opt{cancel} = shift @ARGV // '' }
    else { push @files, $arg }
}
fail("usage: $0 [--detach] [--readiness-check] PACKAGE [--auto_upgrade_cancel true|false]") unless @files == 1;
my $package = $files[0];
(my $name = $package) =~ s{.*/}{};
my %conf = read_conf("$root/etc/sf/ims.conf");
my $current = ($conf{SWVERSION} // '') . ($conf{SWBUILD} ? "-$conf{SWBUILD}" : '');
my $info = -f $package ? SF::Update::GetUpdateInfo($package) : undef;
my @checks = checks();

if ($opt{readiness}) {
    my $log = "$root/var/upgrade/readiness/$name.log";
    make_path("$root/var/upgrade/readiness");
    start($log, "Readiness check of $name started");
    my $failed = 0;
    for my $i (0 .. $#checks) {
        my ($check, $failure) = @{$checks[$i]};
        $failed++ if $failure;
        step($log, $failure ? 'FAILED' : 'IN_PROGRESS', int(100 * ($i + 1) / (@checks + 1)), "$check: " . ($failure // 'OK'));
    }
    step($log, $failed ? 'FAILED' : 'SUCCESS', 100, $failed ? "$failed of " . @checks . " checks failed" : 'All ' . @checks . ' checks passed');
    exit 0;
}

my @failures = map { $_->[1] ? "$_->[0]: $_->[1]" : () } @checks;
fail(@failures) if @failures;
my $log = "$root/var/upgrade/status.log";
if (open(my $in, '<', $log)) {
    my @lines = grep { /\S/ } <$in>;
    fail('an upgrade is under way') if @lines && (split ' ', $lines[-1])[1] eq 'IN_PROGRESS';
}
my $version = $info->{update_version};
my $pid = "$root/var/upgrade/install.pid";
start($log, "Upgrade of $current to $version started" . (defined $opt{cancel} ? ", cancel on failure: $opt{cancel}" : ''));
open(my $out, '>', $pid) or fail("cannot write $pid: $!");
print $out "$$\n";
close $out;
step($log, 'IN_PROGRESS', 20, "Extracted $name");
step($log, 'IN_PROGRESS', 40, "Checked the package: model $info->{model_numbers}, from $info->{upgrade_from}, checksum OK");
open(my $revert, '>', "$root/var/upgrade/revert.conf") or fail("cannot write revert.conf: $!");
print $revert "REVERT_VERSION=$current\nSPACE_KB=$info->{root_disk_needed}\nTIMESTAMP=" . now() . "\n";
close $revert;
step($log, 'IN_PROGRESS', 60, "Kept version $current for a revert");
step($log, 'IN_PROGRESS', 80, "Installed version $version");
step($log, 'COMPLETED', 100, "Upgrade to $version completed" . ($info->{reboot} ? '; the device reboots into it' : ''));
unlink $pid;
exit 0;

# [check, failure or undef] of each check of the package against the box
sub checks {
    return (['Package', "$name is no update package"]) unless $info;
    my ($free) = (`df -Pk '$root'` =~ /\n\S+\s+\d+\s+\d+\s+(\d+)/);
    return (
        ['Package', $info->{is_valid} ? undef : "$name fails its checksum or lacks a field of its metadata"],
        ['Model', $info->{model_numbers} eq ($conf{MODELNUMBER} // '') ? undef
            : "the package is for model $info->{model_numbers}, the device is model " . ($conf{MODELNUMBER} // 'unknown')],
        ['Version', compare($info->{upgrade_from}, $current) <= 0 && compare($current, $info->{update_version}) < 0 ? undef
            : "the package upgrades $info->{upgrade_from} and later to $info->{update_version}, the device runs $current"],
        ['Disk space', defined $free && $free >= ($info->{root_disk_needed} || 0) ? undef
            : "$info->{root_disk_needed} KB needed, " . ($free // 0) . ' KB free']);
}

sub compare {
    my @a = map { /^(\d+)/ ? $1 : 0 } split /\./, (split /-/, $_[0] // '')[0] // '';
    my @b = map { /^(\d+)/ ? $1 : 0 } split /\./, (split /-/, $_[1] // '')[0] // '';
    for my $i (0 .. ($#a > $#b ? $#a : $#b)) {
        my $c = ($a[$i] // 0) <=> ($b[$i] // 0);
        return $c if $c;
    }
    return 0;
}

# the log's first line; with --detach the rest runs in the background
sub start {
    my ($log, $message) = @_;
    open(my $out, '>', $log) or fail("cannot write $log: $!");
    close $out;
    step($log, 'IN_PROGRESS', 0, $message);
    return unless $opt{detach};
    defined(my $pid = fork) or fail("cannot fork: $!");
    if ($pid) {
        print $opt{readiness} ? "Readiness check started\n" : "Update started\n";
        exit 0;
    }
    setsid();
    open(STDIN, '<', '/dev/null');
    open(STDOUT, '>', '/dev/null');
    open(STDERR, '>', '/dev/null');
}

sub step {
    my ($log, $state, $percent, $message) = @_;
    sleep 1 if $percent;
    open(my $out, '>>', $log) or die "cannot write $log: $!\n";
    print $out now() . " $state $percent $message\n";
    close $out;
}

sub now { return strftime('%Y-%m-%dT%H:%M:%SZ', gmtime) }

sub read_conf {
    my %conf;
    open(my $in, '<', $_[0]) or return %conf;
    while (<$in>) { $conf{$1} = $2 if /^(\w+)="?([^"\n]*)"?/ }
    return %conf;
}

sub fail {
    print "Fatal error: $_\n" for @_;
    print "Update failed\n";
    exit 1;
}
