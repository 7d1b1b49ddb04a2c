# Stand-in (not the box's module) for SF::Updates, the box's downloads from the update server. The
# update server's stand-in is the folder <root>/update-server, with a folder of packages of each kind:
# vdb and geolocation (tars of a database's files, as SF::OnboxManualUpdateUtils installs them) and
# sru (Rule Update packages, as standins.RuleUpdatePackage makes them). Each function answers
# {errcode, errmess, stdout, stderr} (errcode 0: done; 2: the server holds no package of the kind),
# which the web application reads through Data::Dumper (vdbupdate, geoupdate) or the PJB bridge:
#   vdbupdate: puts the newest VDB package of the server (by the version and build of its vdb.conf)
#     into <root>/var/vdb/upload under its name and installs it (errcode 10 or 11: not newer than
#     the installed one);
#   geoupdate: installs the newest geolocation package of the server (errcode 6: not newer);
#   srudownload(DIR): copies the newest Rule Update package of the server (by the numbers of its
#     name) into DIR, where the web application installs it; stdout is its name.
package SF::Updates;
use strict;
use warnings;
use File::Copy qw(copy);
use File::Path qw(make_path);
use PJBStub;
use SF::OnboxManualUpdateUtils;

sub vdbupdate {
    my $package = SF::OnboxManualUpdateUtils::_newest(_server('vdb'), SF::OnboxManualUpdateUtils::_package_version('vdb'))
        or return SF::OnboxManualUpdateUtils::_answer(2, 'no VDB package on the update server');
    my $upload = PJBStub::root() . '/var/vdb/upload';
    make_path($upload);
    (my $name = $package) =~ s{.*/}{};
    copy($package, "$upload/$name") or return SF::OnboxManualUpdateUtils::_answer(4, "cannot copy $package: $!");
    return SF::OnboxManualUpdateUtils::_install('vdb', "$upload/$name");
}

sub geoupdate {
    my $package = SF::OnboxManualUpdateUtils::_newest(_server('geolocation'), SF::OnboxManualUpdateUtils::_package_version('geo'))
        or return SF::OnboxManualUpdateUtils::_answer(2, 'no geolocation package on the update server');
    return SF::OnboxManualUpdateUtils::_install('geo', $package);
}

sub srudownload {
    my ($dir) = @_;
    die "usage: srudownload(DIR)\n" unless defined $dir && length $dir;
    my $package = SF::OnboxManualUpdateUtils::_newest(_server('sru'), sub { (my $name = $_[0]) =~ s{.*/}{}; [$name =~ /(\d+)/g] })
        or return SF::OnboxManualUpdateUtils::_answer(2, 'no Rule Update package on the update server');
    (my $name = $package) =~ s{.*/}{};
    make_path($dir);
    copy($package, "$dir/$name") or return SF::OnboxManualUpdateUtils::_answer(4, "cannot copy $package: $!");
    return SF::OnboxManualUpdateUtils::_answer(0, "downloaded $name", $name);
}

# the update server's folder of packages of the kind
sub _server {
    return PJBStub::root() . "/update-server/$_[0]";
}

1;
