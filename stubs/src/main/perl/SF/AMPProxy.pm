# Stand-in (not the box's module) for SF::AMPProxy::signalPMForStunnel, which the web application
# calls, without arguments, once the HTTP proxy setting has changed (HTTPProxySyncer, through
# HTTPProxyUtils), so that the process manager restarts the tunnel (stunnel) that reaches the
# malware cloud through the proxy. No process manager runs here: it counts the restarts in
# <root>/var/sf/pjb-stub/stunnel.json, with the proxy that the restarted tunnel goes through (what
# SF::OnBox's stand-in keeps, none when the proxy is off), and answers that.
package SF::AMPProxy;
use strict;
use warnings;
use PJBStub;

sub signalPMForStunnel {
    die "signalPMForStunnel takes no arguments\n" if @_;
    my $stunnel = PJBStub::read_state('stunnel.json') || { restarts => 0 };
    my $proxy = PJBStub::read_state('http_proxy.json');
    $stunnel->{restarts}++;
    $stunnel->{proxy} = $proxy && $proxy->{enabled} ? "$proxy->{proxyServer}:$proxy->{port}" : undef;
    PJBStub::write_state('stunnel.json', $stunnel);
    return $stunnel;
}

1;
