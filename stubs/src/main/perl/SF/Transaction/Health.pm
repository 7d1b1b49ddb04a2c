# Stand-in (not the box's module) for SF::Transaction::Health::writeAzurePluginConfig, which the web
# application calls as the device's metrics integration is created, edited and deleted
# (DeviceMetricsIntegrationsSyncer): with the metrics plugin's configuration {instrumentation_key,
# endpoint_url, deviceIdentifier, metric_intervals: {GROUP: PERIOD}, namepass, ...} to write it, with
# [] to remove it. It keeps the configuration in <root>/var/sf/pjb-stub/azure_plugin_config.json
# (no file once removed) and answers what it keeps, [] once removed.
package SF::Transaction::Health;
use strict;
use warnings;
use PJBStub;

my $CONFIG = 'azure_plugin_config.json';

sub writeAzurePluginConfig {
    my ($config) = @_;
    die "writeAzurePluginConfig wants the plugin's configuration {instrumentation_key, endpoint_url, ...} or []\n"
        unless @_ == 1 && (ref $config eq 'HASH' || (ref $config eq 'ARRAY' && !@$config));
    if (ref $config eq 'ARRAY') {
        my $file = PJBStub::state_dir() . "/$CONFIG";
        unlink($file) or die "cannot remove $file: $!\n" if -e $file;
        return [];
    }
    die "metric_intervals is no map of metric groups to periods\n"
        if defined $config->{metric_intervals} && ref $config->{metric_intervals} ne 'HASH';
    PJBStub::write_state($CONFIG, $config);
    return $config;
}

1;
