# Stand-in (not the box's module) for SF::IPReputation::IPRepSync, which the web application runs
# after a security intelligence feeds download when the access policy has security intelligence
# (FeedsUpdateHelper) to push the downloaded lists to the inspection engine, a host:
#   doIPRepSync: when the files of <root>/var/feeds differ from those of the last push (their MD5 in
#     <root>/var/sf/pjb-stub/iprep_sync.json), a new transaction [ID], done at once; undef when
#     nothing changed;
#   getIPRepTransactionStatus(ID): the status of the transaction, 1 for done.
package SF::IPReputation::IPRepSync;
use strict;
use warnings;
use Digest::MD5;
use PJBStub;

sub doIPRepSync {
    my $feeds = PJBStub::root() . '/var/feeds';
    my $md5 = Digest::MD5->new;
    if (opendir(my $dh, $feeds)) {
        for my $name (sort grep { -f "$feeds/$_" } readdir($dh)) {
            open(my $fh, '<', "$feeds/$name") or die "cannot read $feeds/$name: $!\n";
            binmode($fh);
            $md5->add($name, "\0")->addfile($fh);
            close($fh);
        }
        closedir($dh);
    }
    my $checksum = $md5->hexdigest;
    my $state = PJBStub::read_state('iprep_sync.json') // { transactions => {} };
    return undef if ($state->{checksum} // '') eq $checksum;
    my $id = PJBStub::new_uuid();
    $state->{checksum} = $checksum;
    $state->{transactions}{$id} = 1;
    PJBStub::write_state('iprep_sync.json', $state);
    return [$id];
}

sub getIPRepTransactionStatus {
    my ($id) = @_;
    my $state = PJBStub::read_state('iprep_sync.json') // {};
    my $status = $state->{transactions}{$id // ''};
    die "no IP reputation transaction " . ($id // '') . "\n" unless defined $status;
    return 0 + $status;
}

1;
