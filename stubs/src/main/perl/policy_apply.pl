#!/usr/bin/perl
# Stand-in (not the box's script) for /usr/local/sf/bin/policy_apply.pl, which the config
# dispatcher runs as "policy_apply.pl <policy db> PREPARE|SIGNAL|FINALIZE|ROLLBACK".
# It keeps the application configuration as copies of the policy database under
# var/sf/policy_apply/ of its own root (the folder holding usr/local/sf/bin, "/" on the box):
# PREPARE checks the database and stages it, SIGNAL applies the staged one and keeps the applied
# one for rollback, FINALIZE drops that backup, ROLLBACK puts it back.
# Exit codes as the dispatcher reads them: 0 success, 1 export failure, 2 validate failure.
use strict;
use warnings;
use File::Copy qw(copy);
use File::Path qw(make_path);

my ($db, $step) = @ARGV;
die "usage: policy_apply.pl <policy db> PREPARE|SIGNAL|FINALIZE|ROLLBACK\n" unless defined $step;
(my $root = $0) =~ s{/usr/local/sf/bin/[^/]+$}{};
$root = '' if $root eq $0;
my $dir = "$root/var/sf/policy_apply";
make_path($dir);
my ($staged, $applied, $backup) = map { "$dir/$_.db" } qw(staged applied backup);

if ($step eq 'PREPARE') {
    open(my $in, '<', "$root$db") or exit 1;
    binmode $in;
    read($in, my $header, 16);
    close $in;
    exit 2 unless defined $header && $header eq "SQLite format 3\0";
    copy("$root$db", $staged) or exit 1;
} elsif ($step eq 'SIGNAL') {
    exit 1 unless -f $staged;
    copy($applied, $backup) or exit 1 if -f $applied;
    rename($staged, $applied) or exit 1;
} elsif ($step eq 'FINALIZE') {
    unlink $backup;
} elsif ($step eq 'ROLLBACK') {
    unlink $staged;
    rename($backup, $applied) or exit 1 if -f $backup;
} else {
    exit 2;
}
exit 0;
