# Stand-in (not the box's module) for TaskStatus.pm: prints "STATE_OF_AQ_ID:<state>" for the task
# --aqId that CSDAction.pm queued; prints nothing for an unknown task.
use strict;
use warnings;
use File::Basename qw(dirname);
use Getopt::Long;
use lib dirname($0);
use CSDStub;

my $aqId;
GetOptions('aqId=s' => \$aqId) or die "usage: TaskStatus.pm --aqId ID\n";
exit 0 unless defined $aqId && $aqId =~ /^\d+$/;
my $state = CSDStub::read_file(CSDStub::task_file($aqId));
print "STATE_OF_AQ_ID:$state\n" if defined $state;
