# Stand-in (not the box's module) for SF::QueryEngine::Actions::deleteFTDNonVpnUser, which the web
# application calls to log a user out of a session that is no VPN session (UserSessionsEntityService,
# DELETE /operational/usersession/ID) with [{ip: "HEXIP|NETMAP", id: USERID}]. It ends each session
# named, deleting its row from the box's user sessions, the table current_user_ip_map of its
# database (sfsnort, the "root" account of <root>/etc/sf/dbaccess.conf), and answers 0, the return
# code that the caller reads as done; a session that is not there fails.
package SF::QueryEngine::Actions;
use strict;
use warnings;
use PJBStub;

sub deleteFTDNonVpnUser {
    my @sessions = @_;
    die "deleteFTDNonVpnUser wants sessions {ip: \"HEXIP|NETMAP\", id}\n" unless @sessions;
    for my $session (@sessions) {
        die "deleteFTDNonVpnUser wants sessions {ip: \"HEXIP|NETMAP\", id}\n"
            unless ref $session eq 'HASH' && defined $session->{ip} && !ref $session->{ip}
                && $session->{ip} =~ /^((?:[0-9A-Fa-f]{2}){4}|(?:[0-9A-Fa-f]{2}){16})\|(\d+)$/
                && defined $session->{id} && !ref $session->{id} && $session->{id} =~ /^\d+$/;
    }
    my $db = PJBStub::box_db();
    for my $session (@sessions) {
        my ($ip, $netmap) = split(/\|/, $session->{ip});
        my $ended = $db->do('DELETE FROM current_user_ip_map WHERE id = ? AND ipaddr = UNHEX(?) AND netmap_num = ?',
            undef, $session->{id}, $ip, $netmap);
        if ($ended == 0) {
            $db->rollback;
            die "no session of user $session->{id} at $session->{ip}\n";
        }
    }
    $db->commit;
    $db->disconnect;
    return 0;
}

1;
