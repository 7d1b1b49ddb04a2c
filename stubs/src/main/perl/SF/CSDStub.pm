# Stand-in (not the box's module): shared code of the plain stand-ins for the box's perl modules
# that the CSD agent runs (CSDAction.pm, TaskStatus.pm, GetCSDTroubleshoot.pm, AddAuditLog.pm).
# The box root is taken from where the calling module lies ("" or "/ngfw"); the stand-ins keep
# their action queue and audit log under <root>/var/sf/csd-stub.
package CSDStub;
use strict;
use warnings;
use File::Basename qw(dirname);
use File::Path qw(make_path);

sub root {
    my ($root) = ($0 =~ m{^(.*)/var/sf/lib/perl/});
    return defined $root ? $root : '';
}

sub state_dir {
    my $dir = root() . '/var/sf/csd-stub';
    make_path($dir) unless -d $dir;
    return $dir;
}

sub read_file {
    my ($file) = @_;
    open(my $fh, '<', $file) or return undef;
    my $text = do { local $/; <$fh> };
    close($fh);
    $text =~ s/\s+\z// if defined $text;
    return $text;
}

sub write_file {
    my ($file, $text) = @_;
    open(my $fh, '>', $file) or die "cannot write $file: $!";
    print $fh "$text\n";
    close($fh);
}

sub task_file {
    my ($id) = @_;
    return state_dir() . "/task.$id";
}

1;
