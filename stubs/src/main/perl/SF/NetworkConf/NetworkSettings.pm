# Stand-in (not the box's module) for SF::NetworkConf::NetworkSettings::changeDNS, which the web
# application calls with the device's DNS settings (DeviceDNSSettingsSyncer, at the bootstrap and
# when they are saved): [{type: "DeviceDNSSettings", data: {uuid, ipAddresses: [up to three
# servers] or null, searchDomains: [domain or null] or null}, ...}]. It keeps them as the box's
# resolver settings {resolve: {nameservers, domains}} (the shape in which the syncer reads the
# network configuration back) in <root>/var/sf/pjb-stub/network_settings.json and answers them.
# changeManagementIP, which the web application calls as the management interface's addresses are
# saved (ManagementIPSyncer, PUT /devices/default/managementips/ID) with [{type: "ManagementIP",
# data: {ipv4Mode, ipv4Address, ipv4NetMask, ipv4Gateway, ipv6Mode, ipv6Address, ipv6Prefix,
# ipv6Gateway, dhcpServerEnabled, dhcpServerAddressPool, ...}, ...}], keeps them as the management
# interface's settings {management: {ipv4: {mode, address, netmask, gateway}, ipv6: {mode, address,
# prefix, gateway}, dhcp_server: {enabled, address_pool}}} in the same file (a gateway "data": routed
# through the data interfaces) and answers the settings.
package SF::NetworkConf::NetworkSettings;
use strict;
use warnings;
use JSON::PP ();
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

sub changeManagementIP {
    my ($wrapper) = @_;
    die "changeManagementIP wants [{type: \"ManagementIP\", data: {ipv4Mode, ipv4Address, ...}}]\n"
        unless @_ == 1 && ref $wrapper eq 'HASH' && ($wrapper->{type} // '') eq 'ManagementIP'
            && ref $wrapper->{data} eq 'HASH';
    my $data = $wrapper->{data};
    die "a field of the management address is no text or number\n" if grep { ref && !JSON::PP::is_bool($_) } values %$data;
    my $settings = PJBStub::read_state('network_settings.json') || {};
    $settings->{management} = {
        ipv4 => { mode => $data->{ipv4Mode}, address => $data->{ipv4Address}, netmask => $data->{ipv4NetMask},
            gateway => $data->{ipv4Gateway} },
        ipv6 => { mode => $data->{ipv6Mode}, address => $data->{ipv6Address}, prefix => $data->{ipv6Prefix},
            gateway => $data->{ipv6Gateway} },
        dhcp_server => { enabled => $data->{dhcpServerEnabled} ? JSON::PP::true : JSON::PP::false,
            address_pool => $data->{dhcpServerAddressPool} },
    };
    PJBStub::write_state('network_settings.json', $settings);
    return $settings;
}

1;
