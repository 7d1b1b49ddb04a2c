# Stand-in (not the box's module) for SF::NGFW::AppID::copyPKG(DIR), which the web application runs
# as "perl -MFlyLoader -MData::Dumper -e 'print Dumper SF::NGFW::AppID::copyPKG("DIR")'"
# (ApplicationBootstrap.createVDBPackage) to have the installed VDB copied into DIR/vdb_lib, which it
# then packs for the deployments: it copies the files of <root>/var/vdb there and answers
# {errcode => 0, stdout => the files copied}. A relative DIR is taken below the root.
package SF::NGFW::AppID;
use strict;
use warnings;
use File::Copy qw(copy);
use File::Path qw(make_path);
use PJBStub;

sub copyPKG {
    my ($dir) = @_;
    die "usage: copyPKG(DIR)\n" unless defined $dir && length $dir;
    my $root = PJBStub::root();
    my $vdb = "$root/var/vdb";
    my $target = ($dir =~ m{^/} ? $dir : "$root/$dir") . '/vdb_lib';
    make_path($target);
    opendir(my $dh, $vdb) or die "no VDB installed: $vdb: $!\n";
    my @files = sort grep { -f "$vdb/$_" } readdir($dh);
    closedir($dh);
    for my $file (@files) {
        copy("$vdb/$file", "$target/$file") or die "cannot copy $vdb/$file: $!\n";
    }
    return { errcode => 0, stdout => join(' ', @files) };
}

1;
