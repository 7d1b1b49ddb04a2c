# Stand-in (not the box's module) for SF::UI::PJB::ObjectManager::SimpleObject::saveObject and
# deleteObject (below, as an object is deleted), saveObject being the one
# the web application calls to create or edit an object of the box (the syncers of BaseObjectSyncer;
# in a start, SecurityZoneSyncer for the bootstrap's two security zones) with a list of objects,
# each {type, uuid, data: {uuid, name, ...}, tstamp, permissions}; the uuid is the wrapper's or,
# where the syncer leaves that null, the data's. It keeps each object as it is sent in
# <root>/var/sf/pjb-stub/objects/TYPE/UUID.json, a save of the same type and uuid replacing it, and
# answers [{type, uuid}] of the objects kept.
# A custom feed (DNSListObject, IPListObject or URLListObject whose data has needUpdate and a
# source.listURL) is also downloaded, as the box does: its list is fetched from that URL into
# <root>/var/sf/sidns_download/UUID (domain names) or <root>/var/sf/siurl_download/UUID (networks,
# URLs), and the download's status, {name, type, status, timestamp, description, failure_time},
# kept by uuid in <root>/var/sf/pjb-stub/si_download.json, which
# SF::IPReputation::IPRepSupport::getSIDownloadStatus answers. The caller counts only the statuses
# of a second after the one it asked in, so a download ends in the next second.
package SF::UI::PJB::ObjectManager::SimpleObject;
use strict;
use warnings;
use File::Path qw(make_path);
use HTTP::Tiny;
use Time::HiRes;
use PJBStub;

my %FEED_FOLDER = (DNSListObject => 'sidns_download', IPListObject => 'siurl_download', URLListObject => 'siurl_download');

sub saveObject {
    my @objects = @_;
    die "saveObject wants objects {type, uuid, data: {uuid, ...}}\n" unless @objects;
    my @saved;
    for my $object (@objects) {
        my ($type, $uuid) = _type_and_uuid($object, "saveObject wants objects {type, uuid, data: {uuid, ...}}");
        push @saved, { type => $type, uuid => $uuid, object => $object };
    }
    for my $entry (@saved) {
        PJBStub::state_dir("objects/$entry->{type}");
        my $object = delete $entry->{object};
        PJBStub::write_state("objects/$entry->{type}/$entry->{uuid}.json", $object);
        _download_feed($entry->{type}, $entry->{uuid}, $object->{data})
            if $FEED_FOLDER{$entry->{type}} && $object->{data}{needUpdate} && ref $object->{data}{source} eq 'HASH'
                && defined $object->{data}{source}{listURL};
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
        my ($type, $uuid) = _type_and_uuid($object, "deleteObject wants lists of objects [[{type, uuid, data: {uuid}}]]");
        die "no object $type $uuid\n" unless -f PJBStub::state_dir() . "/objects/$type/$uuid.json";
        push @deleted, { type => $type, uuid => $uuid };
    }
    for my $entry (@deleted) {
        unlink(PJBStub::state_dir() . "/objects/$entry->{type}/$entry->{uuid}.json")
            or die "cannot delete object $entry->{type} $entry->{uuid}: $!\n";
    }
    return \@deleted;
}

# the type and uuid of an object {type, uuid, data: {uuid, ...}}, the uuid the wrapper's or, where
# that is null, the data's; what is no such object dies with the usage given
sub _type_and_uuid {
    my ($object, $usage) = @_;
    die "$usage\n" unless ref $object eq 'HASH' && ref $object->{data} eq 'HASH';
    my $type = $object->{type};
    my $uuid = defined $object->{uuid} ? $object->{uuid} : $object->{data}{uuid};
    die "not an object type: " . (defined $type ? $type : 'null') . "\n" unless defined $type && !ref $type && $type =~ /^\w+$/;
    return ($type, PJBStub::uuid($uuid));
}

sub _download_feed {
    my ($type, $uuid, $data) = @_;
    my $now = Time::HiRes::time();
    Time::HiRes::sleep(int($now) + 1.01 - $now);
    my $folder = PJBStub::root() . "/var/sf/$FEED_FOLDER{$type}";
    make_path($folder);
    my $answer = HTTP::Tiny->new(timeout => 30)->get($data->{source}{listURL});
    my $error = $answer->{success} ? undef : "$answer->{status} $answer->{reason}";
    if (!defined $error && !eval { PJBStub::write_file("$folder/$uuid", $answer->{content}); 1 }) {
        chomp($error = $@);
    }
    my $status = PJBStub::read_state('si_download.json') // {};
    $status->{$uuid} = { name => $data->{name}, type => $type, timestamp => time,
        status => defined $error ? 'DOWNLOAD_FAILED' : 'DOWNLOAD_SUCCESSFUL',
        description => defined $error ? "cannot download $data->{source}{listURL}: $error" : 'downloaded',
        failure_time => defined $error ? time : 0 };
    PJBStub::write_state('si_download.json', $status);
}

1;
