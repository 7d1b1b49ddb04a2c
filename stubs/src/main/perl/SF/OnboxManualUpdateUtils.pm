# Stand-in (not the box's module) for SF::OnboxManualUpdateUtils, whose manual updates the web
# application runs as "perl -MFlyLoader -MData::Dumper -e 'print Dumper SF::OnboxManualUpdateUtils::NAME()'"
# (ApplicationBootstrap, GeoLocationBootstrap): each installs the package that the box holds and
# answers {errcode, errmess, stdout, stderr}, errcode 0 when it installed it (stdout: its files).
# A package is a tar of the files of its database, installed into <root>/var/vdb (the VDB's folder,
# where the web application also reads the geolocation file geoLocations.json):
#   update_vdb_manual: <root>/var/vdb/upload/VDB_Update.sh.REL.tar, holding vdb.conf with
#     CURRENT_VERSION=, CURRENT_BUILD= (and RELEASE_DATE=); errcode 10 when that version and build are
#     installed, 11 when a newer one is;
#   update_geo_location_manual: the newest package of <root>/var/geolocation/upload (where the
#     HA import puts GeoDB_Update.sh.REL.tar), holding geodb.conf with GEODB_VERSION= (and
#     COUNTRY_CODE_MAP_VERSION=); errcode 6 when that version or a newer one is installed.
# errcode 2 when the box holds no such package, 3 when it is no tar holding its .conf.
package SF::OnboxManualUpdateUtils;
use strict;
use warnings;
use Archive::Tar;
use File::Path qw(make_path);
use PJBStub;
use SF::System;

my %KINDS = (
    vdb => { conf => 'vdb.conf', keys => [qw(CURRENT_VERSION CURRENT_BUILD)], same => 10, older => 11 },
    geo => { conf => 'geodb.conf', keys => [qw(GEODB_VERSION)], same => 6, older => 6 },
);

sub update_vdb_manual {
    return _install('vdb', PJBStub::root() . '/var/vdb/upload/VDB_Update.sh.REL.tar');
}

sub update_geo_location_manual {
    my $upload = PJBStub::root() . '/var/geolocation/upload';
    return _install('geo', _newest($upload, _package_version('geo')) // "$upload/*");
}

# installs the package FILE of the kind (vdb, geo) unless the installed version is as new
sub _install {
    my ($kind, $file) = @_;
    my $k = $KINDS{$kind};
    return _answer(2, "no package $file") unless -f $file;
    my %files = _files($file);
    my @version = _version($kind, \%files);
    return _answer(3, "$file is no tar holding $k->{conf} with @{$k->{keys}}") unless @version;
    my $dir = PJBStub::root() . '/var/vdb';
    my @installed = _version($kind, { $k->{conf} => PJBStub::read_file("$dir/$k->{conf}") });
    if (@installed && (my $c = SF::System::_compare(\@version, \@installed)) <= 0) {
        return _answer($c == 0 ? $k->{same} : $k->{older}, "version " . join(".", @version) . " of $file is not newer than " . join(".", @installed));
    }
    make_path($dir);
    for my $name (sort keys %files) {
        open(my $fh, '>', "$dir/$name") or return _answer(4, "cannot write $dir/$name: $!");
        print $fh $files{$name};
        close($fh) or return _answer(4, "cannot write $dir/$name: $!");
    }
    return _answer(0, "installed version " . join(".", @version) . " of $file", join(' ', sort keys %files));
}

# the version of a package's files (or the installed ones) of the kind: the numbers of the values
# of its .conf's keys, or () when a key has no value
sub _version {
    my ($kind, $files) = @_;
    my $k = $KINDS{$kind};
    my %conf = PJBStub::conf($files->{$k->{conf}});
    return () if grep { !defined $conf{$_} || $conf{$_} !~ /\d/ } @{$k->{keys}};
    return map { $conf{$_} =~ /(\d+)/g } @{$k->{keys}};
}

# the version of a package file of the kind, as _newest takes it
sub _package_version {
    my ($kind) = @_;
    return sub { [_version($kind, +{ _files($_[0]) })] };
}

# name => content of the files at the top of the tar FILE (none when it is no tar)
sub _files {
    my ($file) = @_;
    local $Archive::Tar::WARN = 0;
    my $tar = Archive::Tar->new($file) or return ();
    my %files;
    for my $entry ($tar->get_files) {
        (my $name = $entry->name) =~ s{^(\./)+}{};
        $files{$name} = $entry->get_content if $entry->is_file && $name =~ m{^[^/]+$};
    }
    return %files;
}

# the file of the folder DIR with the highest version (VERSION(FILE): its numbers, none for no
# package), or undef
sub _newest {
    my ($dir, $version) = @_;
    opendir(my $dh, $dir) or return undef;
    my ($best, $bestVersion);
    for my $file (map { "$dir/$_" } sort grep { !/^\./ } readdir($dh)) {
        my $v = -f $file ? $version->($file) : [];
        ($best, $bestVersion) = ($file, $v) if @$v && (!defined $best || SF::System::_compare($v, $bestVersion) > 0);
    }
    closedir($dh);
    return $best;
}

sub _answer {
    my ($code, $message, $stdout) = @_;
    return { errcode => 0 + $code, errmess => $message, stdout => $stdout // '', stderr => '' };
}

1;
