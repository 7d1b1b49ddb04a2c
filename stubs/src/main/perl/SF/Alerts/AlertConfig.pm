# Stand-in (not the box's module) for the functions of SF::Alerts::AlertConfig, the box's alert
# configurations (the syslog servers that it sends alerts to), which the web application calls as
# its syslog servers are created, saved and deleted (SyslogServerSyncer):
# createAlertConfig({name, type, syslog: {host, port, protocol, facility, severity, tag}}, UUID),
# saveAlertConfig with the same arguments for one that exists, deleteAlertConfig(UUID). It keeps
# them in <root>/var/sf/pjb-stub/alert_configs.json ({UUID: {uuid, data: {name, type, syslog}}})
# and answers {alertConfig: {uuid, data}}, the shape in which the syncer reads one back.
package SF::Alerts::AlertConfig;
use strict;
use warnings;
use PJBStub;

my $STATE = 'alert_configs.json';

sub createAlertConfig {
    my ($data, $uuid) = @_;
    my $configs = _checked(@_);
    die "alert configuration $uuid exists\n" if $configs->{$uuid};
    return _keep($configs, $data, $uuid);
}

sub saveAlertConfig {
    my ($data, $uuid) = @_;
    my $configs = _checked(@_);
    die "no alert configuration $uuid\n" unless $configs->{$uuid};
    return _keep($configs, $data, $uuid);
}

sub deleteAlertConfig {
    my ($uuid) = @_;
    my $configs = PJBStub::read_state($STATE) || {};
    my $config = delete $configs->{ PJBStub::uuid($uuid) } or die "no alert configuration $uuid\n";
    PJBStub::write_state($STATE, $configs);
    return { alertConfig => $config };
}

# the kept configurations, once the arguments ({name, type, syslog}, uuid) are checked
sub _checked {
    my ($data, $uuid) = @_;
    die "wants [{name, type, syslog}, uuid]\n" unless @_ == 2 && ref $data eq 'HASH';
    PJBStub::uuid($uuid);
    for my $key ('name', 'type') {
        die "the alert configuration has no $key\n" unless defined $data->{$key} && !ref $data->{$key} && length $data->{$key};
    }
    if ($data->{type} eq 'Syslog') {
        my $syslog = $data->{syslog};
        die "a syslog alert configuration has syslog: {host, port, ...}\n"
            unless ref $syslog eq 'HASH' && defined $syslog->{host} && !ref $syslog->{host} && length $syslog->{host};
        die "not a port: " . ($syslog->{port} // 'null') . "\n"
            unless defined $syslog->{port} && $syslog->{port} =~ /^\d+$/ && $syslog->{port} >= 1 && $syslog->{port} <= 65535;
    }
    return PJBStub::read_state($STATE) || {};
}

sub _keep {
    my ($configs, $data, $uuid) = @_;
    $configs->{$uuid} = { uuid => $uuid, data => { name => $data->{name}, type => $data->{type}, syslog => $data->{syslog} } };
    PJBStub::write_state($STATE, $configs);
    return { alertConfig => $configs->{$uuid} };
}

1;
