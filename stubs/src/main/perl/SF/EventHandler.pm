# Stand-in (not the box's module) for the functions of SF::EventHandler, the box's event handler that
# hands the sensor's events to its consumers, which the web application runs as
# "perl -MFlyLoader -MData::Dumper -e 'print Dumper SF::EventHandler::...'" (SensorProcessTaskHelperImpl,
# when the event engine starts and as real-time readers come and go; CloudEventsPerlCli and
# CloudManagementManagerUtils, as the events sent to the cloud change): enableConsumer(NAME) and
# disableConsumer(NAME) mark the consumer in the handler's configuration and answer
# {consumer => NAME, enabled => 1 or 0}; EnableEventTypeForConsumer(NAME, TYPE) and
# DisableEventTypeForConsumer(NAME, TYPE) add the event type to the consumer's types or take it away
# and answer 1, or 0 when the type was already so; Reconfigure() has the handler take up the
# configuration (the consumers it now hands events to, and their types) and answers 0. The
# configuration lies in <root>/var/sf/pjb-stub/event_handler.json ({consumers: {NAME: 1 or 0},
# event_types: {NAME: [TYPE...]}, running: [NAME...], running_event_types: {NAME: [TYPE...]}}).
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

sub EnableEventTypeForConsumer {
    return _set_event_type(1, @_);
}

sub DisableEventTypeForConsumer {
    return _set_event_type(0, @_);
}

sub Reconfigure {
    my $state = PJBStub::read_state($STATE) || { consumers => {} };
    $state->{running} = [ sort grep { $state->{consumers}{$_} } keys %{ $state->{consumers} } ];
    $state->{running_event_types} = $state->{event_types} || {};
    PJBStub::write_state($STATE, $state);
    return 0;
}

sub _set_consumer {
    my ($enabled, $name) = @_;
    die "a consumer is named\n" unless defined $name && length $name;
    my $state = PJBStub::read_state($STATE) || { consumers => {} };
    $state->{consumers}{$name} = $enabled;
    PJBStub::write_state($STATE, $state);
    return { consumer => $name, enabled => $enabled };
}

sub _set_event_type {
    my ($enabled, $name, $type) = @_;
    die "a consumer and an event type are named\n" unless defined $name && length $name && defined $type && length $type;
    my $state = PJBStub::read_state($STATE) || { consumers => {} };
    my %types = map { $_ => 1 } @{ $state->{event_types}{$name} || [] };
    return 0 if $enabled == ($types{$type} ? 1 : 0);
    $enabled ? ($types{$type} = 1) : delete $types{$type};
    $state->{event_types}{$name} = [ sort keys %types ];
    PJBStub::write_state($STATE, $state);
    return 1;
}

1;
