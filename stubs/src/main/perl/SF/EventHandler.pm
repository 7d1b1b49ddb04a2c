# Stand-in (not the box's module) for the functions of SF::EventHandler, the box's event handler that
# hands the sensor's events to its consumers, which the web application runs as
# "perl -MFlyLoader -MData::Dumper -e 'print Dumper SF::EventHandler::...'" (SensorProcessTaskHelperImpl,
# when the event engine starts and as real-time readers come and go): enableConsumer(NAME) and
# disableConsumer(NAME) mark the consumer in the handler's configuration and answer
# {consumer => NAME, enabled => 1 or 0}; Reconfigure() has the handler take up the configuration and
# answers the names of the consumers it now hands events to. The configuration lies in
# <root>/var/sf/pjb-stub/event_handler.json ({consumers: {NAME: 1 or 0}, running: [NAME...]}).
package SF::EventHandler;
use strict;
use warnings;
use PJBStub;

my $STATE = 'event_handler.json';

sub enableConsumer {
    return _set_consumer(1, @_);
}

sub disableConsumer {
    return _set_consumer(0, @_);
}

sub Reconfigure {
    my $state = PJBStub::read_state($STATE) || { consumers => {} };
    $state->{running} = [ sort grep { $state->{consumers}{$_} } keys %{ $state->{consumers} } ];
    PJBStub::write_state($STATE, $state);
    return $state->{running};
}

sub _set_consumer {
    my ($enabled, $name) = @_;
    die "a consumer is named\n" unless defined $name && length $name;
    my $state = PJBStub::read_state($STATE) || { consumers => {} };
    $state->{consumers}{$name} = $enabled;
    PJBStub::write_state($STATE, $state);
    return { consumer => $name, enabled => $enabled };
}

1;
