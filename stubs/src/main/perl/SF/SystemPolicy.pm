# Stand-in (not the box's module) for the functions of SF::SystemPolicy that the web application
# calls: getDefaultPolicy (SystemPolicyBootstrap) makes the device's system policy when there is
# none and answers it; saveHTTPAccessListToEO and saveSSHAccessListToEO (the same bootstrap with no
# argument, and the deployment's HTTPAccessListSyncer and SSHAccessListSyncer with the access list
# [{type: "deviceaccesslist", data: {ip: [...]}}]) keep the list's addresses in that policy and
# answer the policy's uuid with the addresses kept; clearAuthConfigSetting (AAASettingSyncer, with
# no argument, when the SSH AAA setting takes the local identity source, as the bootstrap's does)
# sets the shell's authentication in that policy back to local (shell_auth: "local") and answers
# the policy's uuid with it; writeAuthConfigSetting (AAASettingSyncer, for SSH with a RADIUS
# group) sets it to the group's servers; saveDisableHTTPAccessListToEO and
# saveDisableSSHAccessListToEO (the same syncers, when the list is emptied) keep the empty list.
# The policy lies in <root>/var/sf/pjb-stub/system_policy.json.
package SF::SystemPolicy;
use strict;
use warnings;
use PJBStub;

my $POLICY = 'system_policy.json';

sub getDefaultPolicy {
    my $policy = PJBStub::read_state($POLICY);
    if (!defined $policy) {
        $policy = { uuid => PJBStub::new_uuid(), name => 'Default System Policy', http_access => [], ssh_access => [] };
        PJBStub::write_state($POLICY, $policy);
    }
    return $policy;
}

sub saveHTTPAccessListToEO {
    return _save_access_list('http_access', @_);
}

sub saveSSHAccessListToEO {
    return _save_access_list('ssh_access', @_);
}

sub clearAuthConfigSetting {
    die "clearAuthConfigSetting takes no argument\n" if @_;
    my $policy = getDefaultPolicy();
    $policy->{shell_auth} = 'local';
    PJBStub::write_state($POLICY, $policy);
    return { uuid => $policy->{uuid}, shell_auth => $policy->{shell_auth} };
}

# writeAuthConfigSetting (AAASettingSyncer, when the SSH AAA setting takes a RADIUS group) with the
# shell's external authentication [{admin_users, ldap_allow_shell_auth, ldap_enabled, order: [id],
# active: {id: "1"}, profiles, data: [{id, name, authentication_method, server_ip_address,
# server_port, server_timeout, server_retries, server_ip_address_backup, server_port_backup,
# secret_key, secret_key_backup, ...}]}]: it sets the shell's authentication in that policy to
# external (shell_auth: "external") through the servers in their order (shell_auth_servers, each
# without its keys) and answers the policy's uuid with them.
sub writeAuthConfigSetting {
    my ($setting) = @_;
    die "writeAuthConfigSetting wants [{order, active, data: [{id, server_ip_address, ...}]}]\n"
        unless @_ == 1 && ref $setting eq 'HASH' && ref $setting->{data} eq 'ARRAY' && @{ $setting->{data} }
            && ref $setting->{order} eq 'ARRAY' && ref $setting->{active} eq 'HASH';
    my %servers;
    for my $server (@{ $setting->{data} }) {
        die "an authentication server is {id, authentication_method, server_ip_address, server_port, ...}\n"
            unless ref $server eq 'HASH' && grep({ defined $server->{$_} && !ref $server->{$_} && length $server->{$_} }
                qw(id authentication_method server_ip_address server_port)) == 4;
        die "not a port: $server->{server_port}\n" unless $server->{server_port} =~ /^\d+$/ && $server->{server_port} <= 65535;
        my %kept = %$server;
        delete @kept{qw(secret_key secret_key_backup)};
        $servers{ $server->{id} } = \%kept;
    }
    my @ordered = map { $servers{$_} or die "the order names no server $_\n" } grep { ($setting->{active}{$_} // '') eq '1' } @{ $setting->{order} };
    die "no server of the order is active\n" unless @ordered;
    my $policy = getDefaultPolicy();
    $policy->{shell_auth} = 'external';
    $policy->{shell_auth_servers} = \@ordered;
    PJBStub::write_state($POLICY, $policy);
    return { uuid => $policy->{uuid}, shell_auth => $policy->{shell_auth}, shell_auth_servers => $policy->{shell_auth_servers} };
}

# With no access list the one kept is saved again as it is.
sub _save_access_list {
    my ($key, @wrappers) = @_;
    my $policy = getDefaultPolicy();
    if (@wrappers) {
        my ($wrapper) = @wrappers;
        die "an access list is [{type: \"deviceaccesslist\", data: {ip: [...]}}]\n"
            unless ref $wrapper eq 'HASH' && ($wrapper->{type} // '') eq 'deviceaccesslist'
                && ref $wrapper->{data} eq 'HASH' && ref $wrapper->{data}{ip} eq 'ARRAY';
        $policy->{$key} = $wrapper->{data}{ip};
        PJBStub::write_state($POLICY, $policy);
    }
    return { uuid => $policy->{uuid}, ip => $policy->{$key} };
}

# saveDisableHTTPAccessListToEO and saveDisableSSHAccessListToEO (the same syncers, with the list
# [{type: "deviceaccesslist", data: {ip: []}}], when it is emptied) keep the empty list in the
# policy, so that no address may reach the box's web server or shell, and answer as above.
sub saveDisableHTTPAccessListToEO {
    return _disable_access_list('http_access', @_);
}

sub saveDisableSSHAccessListToEO {
    return _disable_access_list('ssh_access', @_);
}

sub _disable_access_list {
    my ($key, @wrappers) = @_;
    die "an emptied access list is [{type: \"deviceaccesslist\", data: {ip: []}}]\n"
        unless @wrappers == 1 && ref $wrappers[0] eq 'HASH' && ref $wrappers[0]{data} eq 'HASH'
            && ref $wrappers[0]{data}{ip} eq 'ARRAY' && !@{ $wrappers[0]{data}{ip} };
    return _save_access_list($key, @wrappers);
}

1;
