# Stand-in (not the box's module) for SF::Update, the box's reading of an update package, which the
# web application runs as "perl -MFlyLoader -MData::Dumper -e 'print Dumper SF::Update::GetUpdateInfo(SCRIPT)'"
# (UpgradeFileUtils) on the update script that the upload takes from the signed package (PACKAGE holds
# bundle.tar, which holds SCRIPT, the package's name up to .REL.tar). The script carries its own
# metadata in its header, one NAME=VALUE line each, up to the line __PAYLOAD__, after which its
# payload follows (standins.UpgradePackage writes such a package):
#   UPDATE_TYPE, VERSION (the version it installs), UPGRADE_FROM (the oldest version it upgrades),
#   MODELS (the model number it fits), REBOOT (1: the box reboots), ROOT_DISK_NEEDED (KB),
#   CANCEL_ON_FAILURE_DEFAULT (true or false), SHA512 (of the payload).
# GetUpdateInfo(SCRIPT or PACKAGE: the install and the installer's stand-in read the package)
# answers undef for a file without that header, else the fields that UpgradeFileData reads:
# update_type, update_version, upgrade_from, model_numbers, reboot, root_disk_needed,
# upgrade_cancel_on_failure_default, size (the script's bytes), id (the script's name),
# verification {sha512: OK or invalid, the payload's sum against SHA512; md5: not checked} and
# is_valid (1 when every field is there and the sum is OK).
package SF::Update;
use strict;
use warnings;
use Archive::Tar;
use Digest::SHA qw(sha512_hex);

my %FIELDS = (UPDATE_TYPE => 'update_type', VERSION => 'update_version', UPGRADE_FROM => 'upgrade_from',
    MODELS => 'model_numbers', REBOOT => 'reboot', ROOT_DISK_NEEDED => 'root_disk_needed');

sub GetUpdateInfo {
    my ($file) = @_;
    my ($id, $content) = _script($file);
    return undef unless defined $content;
    my ($header, $payload) = split /^__PAYLOAD__\n/m, $content, 2;
    my %meta = $header =~ /^([A-Z0-9_]+)=["']?([^"'\n]*)["']?$/mg;
    return undef unless defined $payload && defined $meta{UPDATE_TYPE};
    my %info = (size => length $content, id => $id,
        verification => { sha512 => (defined $meta{SHA512} && sha512_hex($payload) eq $meta{SHA512} ? 'OK' : 'invalid'), md5 => 'not checked' });
    $info{upgrade_cancel_on_failure_default} = $meta{CANCEL_ON_FAILURE_DEFAULT} if defined $meta{CANCEL_ON_FAILURE_DEFAULT};
    my $complete = 1;
    for my $name (keys %FIELDS) {
        $complete = 0 unless defined $meta{$name} && length $meta{$name};
        $info{$FIELDS{$name}} = $meta{$name} // '';
    }
    $info{reboot} = $info{reboot} eq '1' ? 1 : 0;
    $info{is_valid} = $complete && $info{verification}{sha512} eq 'OK' ? 1 : 0;
    return \%info;
}

# the name and content of an update script, or of the one that a signed package holds
sub _script {
    my ($file) = @_;
    (my $name = $file) =~ s{.*/}{};
    if ($name =~ s{\.REL\.tar$}{}) {
        my $outer = Archive::Tar->new($file) or return;
        my $bundle = $outer->get_content('bundle.tar') // return;
        open(my $in, '<', \$bundle) or return;
        my $inner = Archive::Tar->new($in) or return;
        return ($name, $inner->get_content($name));
    }
    open(my $in, '<:raw', $file) or return;
    local $/;
    return ($name, scalar <$in>);
}

1;
