# Stand-in (not the box's module) for SF::OnBox::firstBootInitialConfiguration, which the web
# application calls once, with no argument, when the easy setup is first completed
# (EasySetupStatusRepository, POST /action/easysetupstatus). It records that the box's first-boot
# configuration was made, and when, in <root>/var/sf/pjb-stub/first_boot.json ({configured: UTC
# time}) and answers it.
package SF::OnBox;
use strict;
use warnings;
use POSIX ();
use PJBStub;

sub firstBootInitialConfiguration {
    die "firstBootInitialConfiguration takes no argument\n" if @_;
    my $state = { configured => POSIX::strftime('%Y-%m-%dT%H:%M:%SZ', gmtime) };
    PJBStub::write_state('first_boot.json', $state);
    return $state;
}

1;
