# Stand-in (not the box's module) for CSDAction.pm: queues a troubleshoot task and prints
# "ACTION_QUEUE_ID:<id>". The task runs at once: it packs the files named in --file_location (one
# path a line, for the THIN manifest) or /etc/sf (FAT) into the troubleshoot file that
# GetCSDTroubleshoot.pm names, and leaves the task in state 1 (done) or 4 (failed, also when the
# list can't be read or names no file).
use strict;
use warnings;
use File::Basename qw(dirname);
use File::Path qw(make_path);
use Getopt::Long;
use lib dirname($0);
use CSDStub;

my $fileLocation;
GetOptions('file_location=s' => \$fileLocation) or die "usage: CSDAction.pm [--file_location FILE]\n";

my $dir = CSDStub::state_dir();
my $id = (CSDStub::read_file("$dir/last_id") || 0) + 1;
CSDStub::write_file("$dir/last_id", $id);
CSDStub::write_file(CSDStub::task_file($id), 3);

my @paths;
if (defined $fileLocation) {
    if (open(my $fh, '<', $fileLocation)) {
        while (my $line = <$fh>) {
            chomp $line;
            $line =~ s/^\s+|\s+$//g;
            push @paths, $line if $line ne '' && $line !~ /^#/ && -e $line;
        }
        close($fh);
    }
} else {
    @paths = ('/etc/sf');
}

my $state = 4;
my @name = `$^X @{[dirname($0)]}/GetCSDTroubleshoot.pm`;
chomp @name;
if (@paths && defined $name[0]) {
    my $ip = (split /,/, (defined $name[1] ? $name[1] : 'IP'))[0];
    my $tsDir = CSDStub::root() . '/var/common';
    make_path($tsDir) unless -d $tsDir;
    my $file = "$tsDir/$ip-$name[0]-troubleshoot.tar.gz";
    my @relative = map { my $p = $_; $p =~ s{^/}{}; $p } @paths;
    $state = 1 if system('tar', 'czf', $file, '-C', '/', @relative) == 0;
}
CSDStub::write_file(CSDStub::task_file($id), $state);
print "ACTION_QUEUE_ID:$id\n";
