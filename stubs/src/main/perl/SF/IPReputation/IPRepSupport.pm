# Stand-in (not the box's module) for SF::IPReputation::IPRepSupport::getSIDownloadStatus, which the
# web application polls while the security intelligence feeds download (FeedsUpdateHelper): it
# answers {FEED => {name, type, status, timestamp, description, failure_time}} of the last download
# of SF::IPReputation::IPListEOSupport::onDemandDownloadAll and of each custom feed since, which
# SF::UI::PJB::ObjectManager::SimpleObject::saveObject downloads; {} before the first.
package SF::IPReputation::IPRepSupport;
use strict;
use warnings;
use PJBStub;

sub getSIDownloadStatus {
    return PJBStub::read_state('si_download.json') // {};
}

1;
