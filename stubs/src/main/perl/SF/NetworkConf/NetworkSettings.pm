# Stand-in (not the box's module) for SF::NetworkConf::NetworkSettings::changeDNS, which the web
# application calls with the device's DNS settings (DeviceDNSSettingsSyncer, at the bootstrap and
# when they are saved): [{type: "DeviceDNSSettings", data: {uuid, ipAddresses: [up to three
# servers] or null, searchDomains: [domain or null] or null}, ...}]. It keeps them as the box's
# resolver settings {resolve: {nameservers, domains}} (the shape in which the syncer reads the
# network configuration back) in <root>/var/sf/pjb-stub/network_settings.json and answers them.
package SF::NetworkConf::NetworkSettings;
use strict;
use warnings;
use PJBStub;

sub changeDNS {
    my ($wrapper) = @_;
    die "changeDNS wants [{type: \"DeviceDNSSettings\", data: {ipAddresses, searchDomains}}]\n"
        unless @_ == 1 && ref $wrapper eq 'HASH' && ($wrapper->{type} // '') eq 'DeviceDNSSettings'
            && ref $wrapper->{data} eq 'HASH';
    my %resolve;
    for my $field (['nameservers', 'ipAddresses'], ['domains', 'searchDomains']) {
        my ($key, $sent) = @$field;
        my $values = $wrapper->{data}{$sent};
        die "$sent is no list\n" if defined $values && ref $values ne 'ARRAY';
        $resolve{$key} = [ grep { defined && length } @{ $values || [] } ];
        die "$sent holds no text\n" if grep { ref } @{ $resolve{$key} };
    }
    my $settings = PJBStub::read_state('network_settings.json') || {};
    $settings->{resolve} = \%resolve;
    PJBStub::write_state('network_settings.json', $settings);
    return $settings;
}

1;
