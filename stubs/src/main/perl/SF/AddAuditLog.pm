# Stand-in (not the box's module) for AddAuditLog.pm: appends one audit entry (time, action code,
# task id, request id, manifest, tab separated) to <root>/var/sf/csd-stub/audit.log.
use strict;
use warnings;
use File::Basename qw(dirname);
use Getopt::Long;
use POSIX qw(strftime);
use lib dirname($0);
use CSDStub;

my ($actCode, $taskId, $requestId, $manifest);
GetOptions('actCode=i' => \$actCode, 'taskId=s' => \$taskId, 'requestId=s' => \$requestId,
    'manifest=s' => \$manifest) or die "usage: AddAuditLog.pm --actCode N --taskId ID --requestId ID --manifest M\n";
die "--actCode is mandatory\n" unless defined $actCode;
open(my $fh, '>>', CSDStub::state_dir() . '/audit.log') or die "cannot write audit log: $!";
print $fh join("\t", strftime('%Y-%m-%d %H:%M:%S', gmtime), $actCode, $taskId // '', $requestId // '', $manifest // ''), "\n";
close($fh);
