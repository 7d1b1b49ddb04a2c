# Stand-in (not the box's module) for SF::UI::PJB::ObjectManager::SimpleObject::saveObject, which
# the web application calls to create or edit an object of the box (the syncers of BaseObjectSyncer;
# in a start, SecurityZoneSyncer for the bootstrap's two security zones) with a list of objects,
# each {type, uuid, data: {uuid, name, ...}, tstamp, permissions}; the uuid is the wrapper's or,
# where the syncer leaves that null, the data's. It keeps each object as it is sent in
# <root>/var/sf/pjb-stub/objects/TYPE/UUID.json, a save of the same type and uuid replacing it, and
# answers [{type, uuid}] of the objects kept.
package SF::UI::PJB::ObjectManager::SimpleObject;
use strict;
use warnings;
use PJBStub;

my $UUID = qr/^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$/;

sub saveObject {
    my @objects = @_;
    die "saveObject wants objects {type, uuid, data: {uuid, ...}}\n" unless @objects;
    my @saved;
    for my $object (@objects) {
        die "saveObject wants objects {type, uuid, data: {uuid, ...}}\n"
            unless ref $object eq 'HASH' && ref $object->{data} eq 'HASH';
        my $type = $object->{type};
        my $uuid = defined $object->{uuid} ? $object->{uuid} : $object->{data}{uuid};
        die "not an object type: " . (defined $type ? $type : 'null') . "\n" unless defined $type && !ref $type && $type =~ /^\w+$/;
        die "not a uuid: " . (defined $uuid ? $uuid : 'null') . "\n" unless defined $uuid && !ref $uuid && $uuid =~ $UUID;
        push @saved, { type => $type, uuid => $uuid, object => $object };
    }
    for my $entry (@saved) {
        PJBStub::state_dir("objects/$entry->{type}");
        PJBStub::write_state("objects/$entry->{type}/$entry->{uuid}.json", delete $entry->{object});
    }
    return \@saved;
}

# deleteObject, which the syncers of BaseObjectSyncer call as an object is deleted (the security
# zones, the geolocations), with lists of objects [[{type, uuid, data: {uuid}}]], the uuid taken as
# for saveObject: it deletes each kept object (an object it does not keep fails the call, and
# none is deleted) and answers [{type, uuid}] of the objects deleted.
sub deleteObject {
    my @lists = @_;
    die "deleteObject wants lists of objects [[{type, uuid, data: {uuid}}]]\n" unless @lists;
    my @deleted;
    for my $object (map { ref $_ eq 'ARRAY' && @$_ ? @$_ : (undef) } @lists) {
        die "deleteObject wants lists of objects [[{type, uuid, data: {uuid}}]]\n"
            unless ref $object eq 'HASH' && ref $object->{data} eq 'HASH';
        my $type = $object->{type};
        my $uuid = defined $object->{uuid} ? $object->{uuid} : $object->{data}{uuid};
        die "not an object type: " . (defined $type ? $type : 'null') . "\n" unless defined $type && !ref $type && $type =~ /^\w+$/;
        die "not a uuid: " . (defined $uuid ? $uuid : 'null') . "\n" unless defined $uuid && !ref $uuid && $uuid =~ $UUID;
        die "no object $type $uuid\n" unless -f PJBStub::state_dir() . "/objects/$type/$uuid.json";
        push @deleted, { type => $type, uuid => $uuid };
    }
    for my $entry (@deleted) {
        unlink(PJBStub::state_dir() . "/objects/$entry->{type}/$entry->{uuid}.json")
            or die "cannot delete object $entry->{type} $entry->{uuid}: $!\n";
    }
    return \@deleted;
}

1;
