# Stand-in (not the box's module) for the functions of SF::LicenseCaps, the box's licensed
# capabilities, which the web application runs through the bare "perl -MFlyLoader -e" as a smart
# licence is requested and released (LicenseStateSync, POST and DELETE /devices/default/licenses):
# enableCapabilitiesForNGFWOnbox(CAPABILITY, REGISTERED) and disableCapabilitiesForNGFWOnbox with
# the same arguments, CAPABILITY one of BASE, THREAT, MALWARE and URLFilter, REGISTERED 1 when the
# device is registered, else 0. They keep each capability on (1) or off (0) with the registration
# last sent in <root>/var/sf/pjb-stub/license_caps.json ({capabilities: {CAPABILITY: 0 or 1},
# registered}) and answer it; other arguments fail (the caller reads the exit status alone).
package SF::LicenseCaps;
use strict;
use warnings;
use PJBStub;

my $STATE = 'license_caps.json';

sub enableCapabilitiesForNGFWOnbox {
    return _set_capability(1, @_);
}

sub disableCapabilitiesForNGFWOnbox {
    return _set_capability(0, @_);
}

sub _set_capability {
    my ($on, $capability, $registered) = @_;
    die "wants (CAPABILITY, REGISTERED)\n" unless @_ == 3;
    die "not a capability: " . ($capability // 'null') . "\n"
        unless defined $capability && $capability =~ /^(BASE|THREAT|MALWARE|URLFilter)$/;
    die "REGISTERED is not 0 or 1\n" unless defined $registered && $registered =~ /^[01]$/;
    my $caps = PJBStub::read_state($STATE) || { capabilities => {} };
    $caps->{capabilities}{$capability} = $on;
    $caps->{registered} = $registered + 0;
    PJBStub::write_state($STATE, $caps);
    return $caps;
}

1;
