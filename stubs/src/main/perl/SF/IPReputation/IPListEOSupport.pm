# Stand-in (not the box's module) for SF::IPReputation::IPListEOSupport::onDemandDownloadAll, which
# the web application runs to download the security intelligence feeds from the update server
# (SecurityIntelligenceUpdateFeedsJob), then reads the download's status from
# SF::IPReputation::IPRepSupport::getSIDownloadStatus. It copies each file of the server's folder
# <root>/update-server/feeds into <root>/var/feeds, where the web application reads the category
# lists, and keeps each file's status (DOWNLOAD_SUCCESSFUL, or DOWNLOAD_FAILED with the reason) in
# <root>/var/sf/pjb-stub/si_download.json: none when the server holds no feed. It answers the number
# of feeds. A status's time is in whole seconds, and the caller counts only the statuses of a
# second after the one it asked in, so the download ends in the second after the one it began in.
package SF::IPReputation::IPListEOSupport;
use strict;
use warnings;
use File::Copy qw(copy);
use File::Path qw(make_path);
use Time::HiRes;
use PJBStub;

sub onDemandDownloadAll {
    my $now = Time::HiRes::time();
    Time::HiRes::sleep(int($now) + 1.01 - $now);
    my $server = PJBStub::root() . '/update-server/feeds';
    my $feeds = PJBStub::root() . '/var/feeds';
    make_path($feeds);
    my %status;
    if (opendir(my $dh, $server)) {
        for my $name (sort grep { -f "$server/$_" } readdir($dh)) {
            my $copied = copy("$server/$name", "$feeds/$name");
            $status{$name} = { name => $name, type => 'feed', timestamp => time,
                status => $copied ? 'DOWNLOAD_SUCCESSFUL' : 'DOWNLOAD_FAILED',
                description => $copied ? 'downloaded' : "cannot copy $name: $!", failure_time => $copied ? 0 : time };
        }
        closedir($dh);
    }
    PJBStub::write_state('si_download.json', \%status);
    return scalar(keys %status);
}

1;
