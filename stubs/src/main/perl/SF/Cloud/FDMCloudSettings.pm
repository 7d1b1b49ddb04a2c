# Stand-in (not the box's module) for SF::Cloud::FDMCloudSettings::setAmpSettings, which the web
# application calls with the malware cloud settings (AmpCloudConfigSyncer, for the bootstrap's
# AmpCloudConfig and when it is saved): [{type: "AmpCloudConfig", data: {uuid, name,
# enableAutomaticMalwareUpdates: 0 or 1}, ...}]. It keeps them in
# <root>/var/sf/pjb-stub/amp_settings.json and answers what it keeps, {uuid,
# enableAutomaticMalwareUpdates}.
package SF::Cloud::FDMCloudSettings;
use strict;
use warnings;
use PJBStub;

sub setAmpSettings {
    my ($wrapper) = @_;
    die "setAmpSettings wants [{type: \"AmpCloudConfig\", data: {uuid, enableAutomaticMalwareUpdates}}]\n"
        unless @_ == 1 && ref $wrapper eq 'HASH' && ($wrapper->{type} // '') eq 'AmpCloudConfig'
            && ref $wrapper->{data} eq 'HASH';
    my $updates = $wrapper->{data}{enableAutomaticMalwareUpdates};
    die "enableAutomaticMalwareUpdates is not 0 or 1\n" unless defined $updates && !ref $updates && $updates =~ /^[01]$/;
    my $settings = { uuid => $wrapper->{data}{uuid}, enableAutomaticMalwareUpdates => $updates + 0 };
    PJBStub::write_state('amp_settings.json', $settings);
    return $settings;
}

1;
