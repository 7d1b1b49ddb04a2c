# Stand-in (not the box's module) for the functions of SF::UI::PJB::Sensors::Interfaces, the box's
# interfaces, which the web application calls as physical interfaces are edited and sub-, VLAN,
# EtherChannel and virtual tunnel interfaces are created, edited and deleted (PhysicalInterfaceSyncer,
# SubInterfaceSyncer, InterfaceBaseSyncer): saveInterface([{type: "NGFWInterface", uuid, data:
# {uuid, name, physicalInterface, interfaceType, mtu, subInterfaceId, vlanTag, ...}, tstamp,
# permissions}]) creates or replaces each interface by its uuid (the wrapper's or the data's),
# deleteInterface(UUID) deletes one. It keeps them in <root>/var/sf/pjb-stub/interfaces.json
# ({UUID: data as sent}) and answers [{type, uuid}] of the interfaces saved or deleted.
package SF::UI::PJB::Sensors::Interfaces;
use strict;
use warnings;
use PJBStub;

my $STATE = 'interfaces.json';

sub saveInterface {
    my @wrappers = @_;
    die "saveInterface wants interfaces [{type: \"NGFWInterface\", uuid, data: {uuid, name, ...}}]\n" unless @wrappers;
    my $interfaces = PJBStub::read_state($STATE) || {};
    my @saved;
    for my $wrapper (@wrappers) {
        die "saveInterface wants interfaces [{type: \"NGFWInterface\", uuid, data: {uuid, name, ...}}]\n"
            unless ref $wrapper eq 'HASH' && ($wrapper->{type} // '') eq 'NGFWInterface' && ref $wrapper->{data} eq 'HASH';
        my $uuid = PJBStub::uuid(defined $wrapper->{uuid} ? $wrapper->{uuid} : $wrapper->{data}{uuid});
        my $hardware = $wrapper->{data}{physicalInterface};
        die "interface $uuid has no physicalInterface\n" unless defined $hardware && !ref $hardware && length $hardware;
        $interfaces->{$uuid} = $wrapper->{data};
        push @saved, { type => $wrapper->{type}, uuid => $uuid };
    }
    PJBStub::write_state($STATE, $interfaces);
    return \@saved;
}

sub deleteInterface {
    my ($uuid) = @_;
    die "deleteInterface wants [uuid]\n" unless @_ == 1;
    my $interfaces = PJBStub::read_state($STATE) || {};
    delete $interfaces->{ PJBStub::uuid($uuid) } or die "no interface $uuid\n";
    PJBStub::write_state($STATE, $interfaces);
    return [ { type => 'NGFWInterface', uuid => $uuid } ];
}

1;
