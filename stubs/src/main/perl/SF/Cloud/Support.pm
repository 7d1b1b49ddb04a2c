# Stand-in (not the box's module) for the functions of SF::Cloud::Support that the web application
# calls when it creates and edits the cloud settings (CloudConfigSyncer, for the bootstrap's
# CloudConfig and PUT /devices/default/cloudconfigs/ID):
# setURLCacheConfig({timeout_in_hours}, {privileged_call}) sets how long looked-up URL categories
# are kept (0: not reloaded), ngfwCreateCloudConfig_Firstboot([{type: "CloudConfig", uuid,
# data: {uuid, enableAutomaticUpdates: 0 or 1, queryVendors: 0 or 1}, ...}]) makes the cloud
# settings and ngfwEditCloudConfig, with the same argument, edits those it made; as the URL
# filtering licence is added and released (CloudConfigStateSync), ngfwEnableCloudConfig and
# ngfwDisableCloudConfig, with no argument, turn both flags of those settings on (1) and off (0).
# They keep what they are sent in <root>/var/sf/pjb-stub/cloud_config.json,
# {uuid, enableAutomaticUpdates, queryVendors, url_cache: {timeout_in_hours}}, and answer it.
package SF::Cloud::Support;
use strict;
use warnings;
use PJBStub;

my $CONFIG = 'cloud_config.json';

sub setURLCacheConfig {
    my ($cache, $options) = @_;
    die "setURLCacheConfig wants ({timeout_in_hours}, {privileged_call})\n"
        unless ref $cache eq 'HASH' && (!defined $options || ref $options eq 'HASH');
    my $hours = $cache->{timeout_in_hours};
    die "timeout_in_hours is no number of hours\n" unless defined $hours && !ref $hours && $hours =~ /^\d+$/;
    my $config = PJBStub::read_state($CONFIG) || {};
    $config->{url_cache} = { timeout_in_hours => $hours + 0 };
    PJBStub::write_state($CONFIG, $config);
    return $config;
}

sub ngfwCreateCloudConfig_Firstboot {
    return _save_cloud_config('ngfwCreateCloudConfig_Firstboot', PJBStub::read_state($CONFIG) || {}, 0, @_);
}

sub ngfwEditCloudConfig {
    return _save_cloud_config('ngfwEditCloudConfig', _made_cloud_config(), 1, @_);
}

sub ngfwEnableCloudConfig {
    return _set_cloud_flags('ngfwEnableCloudConfig', 1, @_);
}

sub ngfwDisableCloudConfig {
    return _set_cloud_flags('ngfwDisableCloudConfig', 0, @_);
}

# the cloud settings that ngfwCreateCloudConfig_Firstboot made
sub _made_cloud_config {
    my $config = PJBStub::read_state($CONFIG);
    die "no cloud settings are made\n" unless $config && defined $config->{uuid};
    return $config;
}

sub _set_cloud_flags {
    my ($name, $value, @arguments) = @_;
    die "$name takes no argument\n" if @arguments;
    my $config = _made_cloud_config();
    $config->{$_} = $value for qw(enableAutomaticUpdates queryVendors);
    PJBStub::write_state($CONFIG, $config);
    return $config;
}

# with $edit, the settings sent must be those kept (the same uuid)
sub _save_cloud_config {
    my ($name, $config, $edit, $wrapper) = @_;
    die "$name wants [{type: \"CloudConfig\", data: {uuid, enableAutomaticUpdates, queryVendors}}]\n"
        unless @_ == 4 && ref $wrapper eq 'HASH' && ($wrapper->{type} // '') eq 'CloudConfig'
            && ref $wrapper->{data} eq 'HASH';
    my $uuid = defined $wrapper->{uuid} ? $wrapper->{uuid} : $wrapper->{data}{uuid};
    die "no cloud settings " . ($uuid // 'null') . "\n" if $edit && !(defined $uuid && !ref $uuid && $uuid eq $config->{uuid});
    $config->{uuid} = $uuid;
    for my $flag (qw(enableAutomaticUpdates queryVendors)) {
        my $value = $wrapper->{data}{$flag};
        die "$flag is not 0 or 1\n" unless defined $value && !ref $value && $value =~ /^[01]$/;
        $config->{$flag} = $value + 0;
    }
    PJBStub::write_state($CONFIG, $config);
    return $config;
}

1;
