# Stand-in (not the box's module) for SF::OnBox::firstBootInitialConfiguration, which the web
# application calls once, with no argument, when the easy setup is first completed
# (EasySetupStatusRepository, POST /action/easysetupstatus). It records that the box's first-boot
# configuration was made, and when, in <root>/var/sf/pjb-stub/first_boot.json ({configured: UTC
# time}) and answers it. Also for the HTTP proxy functions of SF::OnBox, which the web application
# calls with the device's HTTP proxy setting (HTTPProxySyncer): setupProxyWrapper when it is
# created and saved, disableProxyWrapper when it is deleted, each with
# [{type: "HTTPProxy", data: {enabled, proxyServer, port, authenticate, username, password}, ...}].
# It keeps the setting in <root>/var/sf/pjb-stub/http_proxy.json ({enabled, proxyServer, port,
# authenticate, username, passwordSha256}: the password is checked and not kept, only its SHA-256,
# by which the password it received compares with the one the user sent) and answers what it keeps;
# disabled, the proxy keeps no server.
package SF::OnBox;
use strict;
use warnings;
use Digest::SHA ();
use JSON::PP;
use POSIX ();
use PJBStub;

sub firstBootInitialConfiguration {
    die "firstBootInitialConfiguration takes no argument\n" if @_;
    my $state = { configured => POSIX::strftime('%Y-%m-%dT%H:%M:%SZ', gmtime) };
    PJBStub::write_state('first_boot.json', $state);
    return $state;
}

sub setupProxyWrapper {
    my $data = _proxyData(@_);
    my $proxy = { enabled => $data->{enabled} ? JSON::PP::true : JSON::PP::false };
    if ($data->{enabled}) {
        die "the proxy has no server\n" unless defined $data->{proxyServer} && $data->{proxyServer} =~ /^[\w.:-]+$/;
        die "not a port: " . ($data->{port} // 'null') . "\n"
            unless defined $data->{port} && $data->{port} =~ /^\d+$/ && $data->{port} >= 1 && $data->{port} <= 65535;
        $proxy->{proxyServer} = $data->{proxyServer};
        $proxy->{port} = $data->{port} + 0;
        $proxy->{authenticate} = $data->{authenticate} ? JSON::PP::true : JSON::PP::false;
        if ($data->{authenticate}) {
            for my $key ('username', 'password') {
                die "an authenticating proxy has no $key\n" unless defined $data->{$key} && length $data->{$key};
            }
            $proxy->{username} = $data->{username};
            $proxy->{passwordSha256} = Digest::SHA::sha256_hex($data->{password});
        }
    }
    PJBStub::write_state('http_proxy.json', $proxy);
    return $proxy;
}

sub disableProxyWrapper {
    _proxyData(@_);
    my $proxy = { enabled => JSON::PP::false };
    PJBStub::write_state('http_proxy.json', $proxy);
    return $proxy;
}

# the data of the one {type: "HTTPProxy", data} argument
sub _proxyData {
    my ($wrapper) = @_;
    die "wants [{type: \"HTTPProxy\", data: {enabled, proxyServer, port, ...}}]\n"
        unless @_ == 1 && ref $wrapper eq 'HASH' && ($wrapper->{type} // '') eq 'HTTPProxy' && ref $wrapper->{data} eq 'HASH';
    return $wrapper->{data};
}

1;
