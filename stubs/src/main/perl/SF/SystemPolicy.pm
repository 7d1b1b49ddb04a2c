# Stand-in (not the box's module) for the functions of SF::SystemPolicy that the web application
# calls: getDefaultPolicy (SystemPolicyBootstrap) makes the device's system policy when there is
# none and answers it; saveHTTPAccessListToEO and saveSSHAccessListToEO (the same bootstrap with no
# argument, and the deployment's HTTPAccessListSyncer and SSHAccessListSyncer with the access list
# [{type: "deviceaccesslist", data: {ip: [...]}}]) keep the list's addresses in that policy and
# answer the policy's uuid with the addresses kept; clearAuthConfigSetting (AAASettingSyncer, with
# no argument, when the SSH AAA setting takes the local identity source, as the bootstrap's does)
# sets the shell's authentication in that policy back to local (shell_auth: "local") and answers
# the policy's uuid with it. The policy lies in
# <root>/var/sf/pjb-stub/system_policy.json.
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
