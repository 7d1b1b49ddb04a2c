# Stand-in (not the box's module) for the functions of SF::Cloud::Support that the web application
# calls when it creates the cloud settings (CloudConfigSyncer, for the bootstrap's CloudConfig):
# setURLCacheConfig({timeout_in_hours}, {privileged_call}) sets how long looked-up URL categories
# are kept (0: not reloaded), and ngfwCreateCloudConfig_Firstboot([{type: "CloudConfig", uuid,
# data: {uuid, enableAutomaticUpdates: 0 or 1, queryVendors: 0 or 1}, ...}]) makes the cloud
# settings. Both keep what they are sent in <root>/var/sf/pjb-stub/cloud_config.json,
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
    my ($wrapper) = @_;
    die "ngfwCreateCloudConfig_Firstboot wants [{type: \"CloudConfig\", data: {uuid, enableAutomaticUpdates, queryVendors}}]\n"
        unless @_ == 1 && ref $wrapper eq 'HASH' && ($wrapper->{type} // '') eq 'CloudConfig'
            && ref $wrapper->{data} eq 'HASH';
    my $config = PJBStub::read_state($CONFIG) || {};
    $config->{uuid} = defined $wrapper->{uuid} ? $wrapper->{uuid} : $wrapper->{data}{uuid};
    for my $flag (qw(enableAutomaticUpdates queryVendors)) {
        my $value = $wrapper->{data}{$flag};
        die "$flag is not 0 or 1\n" unless defined $value && !ref $value && $value =~ /^[01]$/;
        $config->{$flag} = $value + 0;
    }
    PJBStub::write_state($CONFIG, $config);
    return $config;
}

1;
