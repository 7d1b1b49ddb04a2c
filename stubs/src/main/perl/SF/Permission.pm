# Stand-in (not the box's module) for SF::Permission::registerFireAMP, which the web application
# calls to connect the device to a malware cloud (AMPCloudConnectionSyncer, for the bootstrap's AMP
# cloud connection and when it is saved) with twelve arguments: the cloud server's uuid, name and
# host name, 1, its AMQP server and port (null when not known), three nulls, 0, 1 with AMP for
# networks (else 0) and 0 with AMP for endpoints (else 1). It keeps the connection in
# <root>/var/sf/pjb-stub/fireamp.json and answers it, {uuid, name, cloud_server, amqp_server,
# amqp_port, amp_for_network, amp_for_endpoint}.
package SF::Permission;
use strict;
use warnings;
use PJBStub;

sub registerFireAMP {
    my ($uuid, $name, $host, undef, $amqpServer, $amqpPort, undef, undef, undef, undef, $network, $noEndpoint) = @_;
    die "registerFireAMP wants twelve arguments (uuid, name, host name, ..., network flag, endpoint flag)\n"
        unless @_ == 12;
    PJBStub::uuid($uuid);
    die "the cloud server has no host name\n" unless defined $host && !ref $host && length $host;
    for my $flag ($network, $noEndpoint) {
        die "the AMP flags are 0 or 1\n" unless defined $flag && !ref $flag && $flag =~ /^[01]$/;
    }
    my $connection = {
        uuid => $uuid, name => $name, cloud_server => $host, amqp_server => $amqpServer, amqp_port => $amqpPort,
        amp_for_network => $network + 0, amp_for_endpoint => 1 - $noEndpoint,
    };
    PJBStub::write_state('fireamp.json', $connection);
    return $connection;
}

1;
