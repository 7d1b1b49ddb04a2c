# Stand-in (not the box's module) for SF::CLI::converged_cli_util::converged_cmd(COMMAND), the box's
# command line that the web application's CLI console runs ("perl -MFlyLoader -e ...", CommandRepository):
# it prints what the box's CLI prints for the command. "show version": the model, version, build and
# uuid of <root>/var/conf/sysinfo.conf, the VDB of <root>/var/vdb/vdb.conf and the time since the box
# started (<root>/var/conf/uptime, as /proc/uptime). "show running-config [WORDS]" ("show run"): the
# engine's configuration as it runs, which the engine's emulator keeps in its flash
# <root>/mnt/disk0/running-config (the sections whose command begins with WORDS). Filters after " | "
# (include, grep, exclude, begin) select lines by a regular expression. Any other command gets the
# engine's error line.
package SF::CLI::converged_cli_util;
use strict;
use warnings;
use PJBStub;

sub converged_cmd {
    my ($input) = @_;
    my ($command, @filters) = split(/\s+\|\s+/, $input // '');
    my @lines = _run(join(' ', split(' ', $command // '')));
    for my $filter (@filters) {
        my ($verb, $pattern) = $filter =~ /^\s*(\S+)\s*(.*?)\s*$/;
        if (index('include', $verb) == 0 || index('grep', $verb) == 0) {
            @lines = grep { /$pattern/ } @lines;
        } elsif (index('exclude', $verb) == 0) {
            @lines = grep { !/$pattern/ } @lines;
        } elsif (index('begin', $verb) == 0) {
            my $seen = 0;
            @lines = grep { $seen ||= /$pattern/ } @lines;
        }
    }
    print "$_\n" for @lines;
}

sub _run {
    my ($command) = @_;
    if ($command eq 'show version') {
        my %sysinfo = _conf('/var/conf/sysinfo.conf');
        my %vdb = _conf('/var/vdb/vdb.conf');
        my ($seconds) = split(' ', _read('/var/conf/uptime') // '0');
        my $line = '-' x 52;
        return ($line,
            sprintf('%-26s: %s (%s) Version %s (Build %s)', 'Model', @sysinfo{qw(MODEL MODELNUMBER SWVERSION SWBUILD)}),
            sprintf('%-26s: %s', 'UUID', $sysinfo{APPLIANCE_UUID}),
            sprintf('%-26s: %s', 'VDB version', $vdb{CURRENT_VERSION} // ''),
            sprintf('%-26s: %d days %d hours %d minutes', 'Uptime', $seconds / 86400, $seconds % 86400 / 3600, $seconds % 3600 / 60),
            $line);
    }
    if ($command =~ /^show run(?:ning-config)?(?: (.*))?$/) {
        my $words = $1;
        my %sysinfo = _conf('/var/conf/sysinfo.conf');
        my @shown = (": Saved", ":", "NGFW Version $sysinfo{SWVERSION}", "!");
        for my $section (split(/\n!\n/, _read('/mnt/disk0/running-config') // '')) {
            next unless length $section;
            push(@shown, split(/\n/, $section), '!')
                if !defined $words || $section eq $words || index($section, "$words ") == 0 || index($section, "$words\n") == 0;
        }
        return @shown;
    }
    return ("ERROR: % Invalid input detected at '^' marker.");
}

# the text of a file below the root, or undef
sub _read {
    return PJBStub::read_file(PJBStub::root() . $_[0]);
}

# the KEY=VALUE lines of a file below the root (quotes taken off)
sub _conf {
    return PJBStub::conf(_read($_[0]));
}

1;
