# Stand-in (not the box's module) for SF::CLI::troubleshoot::generate_for_ngfw_onbox, which the web
# application runs as "perl -MFlyLoader -e 'print SF::CLI::troubleshoot::generate_for_ngfw_onbox()'"
# (TroubleshootImmediateJob): it gathers the box's logs, <root>/var/log, into the archive
# <root>/troubleshoot_NAME-troubleshoot.tar.gz (NAME the time, UTC), which the troubleshoot file
# download serves, and answers the number of files and, on a line of its own, the archive's path
# (the job keeps the line naming the archive as its message). It dies when there are no logs or tar fails.
package SF::CLI::troubleshoot;
use strict;
use warnings;
use File::Find qw(find);
use PJBStub;

sub generate_for_ngfw_onbox {
    my $root = PJBStub::root();
    die "the box has no logs in $root/var/log\n" unless -d "$root/var/log";
    my $files = 0;
    find(sub { $files++ if -f }, "$root/var/log");
    my @t = gmtime;
    my $name = sprintf('%04d%02d%02d-%02d%02d%02d', $t[5] + 1900, $t[4] + 1, @t[3, 2, 1, 0]);
    my $archive = "$root/troubleshoot_$name-troubleshoot.tar.gz";
    system('tar', '-czf', "$archive.new", '-C', $root, 'var/log') == 0 or die "tar of the logs failed\n";
    rename("$archive.new", $archive) or die "cannot write $archive: $!\n";
    return "Gathered $files log files\nTroubleshoot archive: $archive\n";
}

1;
