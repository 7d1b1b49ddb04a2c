# Stand-in (not the box's module) for SF::LDAP::on_demand_download, which the web application calls
# with a realm's uuid to download its users and groups (DirectoryUserDownloadImmediateJob). It reads
# the realm as the web application exported it (the objects table of the Snort store
# <root>/ngfw/var/lib/db/sqlite/snort_crud.db: its first directory, bind DN and password, base and
# group DN), searches the directory with ldapsearch for its users (objectClass person: sAMAccountName,
# else uid, else cn) and groups (group, groupOfNames or groupOfUniqueNames: cn), and writes them to
# the box's database (sfsnort, the "root" account of <root>/etc/sf/dbaccess.conf): the realm in
# realm_info, its users in user_identities and its groups in user_group, those no longer found
# marked deleted. It answers {users, groups}, the numbers found.
package SF::LDAP;
use strict;
use warnings;
use IPC::Open2 ();
use MIME::Base64 ();
use PJBStub;

sub on_demand_download {
    my ($uuid) = @_;
    die "on_demand_download wants a realm uuid\n" unless defined $uuid && !ref $uuid;
    require DBI;
    my $root = PJBStub::root();
    my $store = DBI->connect("dbi:SQLite:dbname=$root/ngfw/var/lib/db/sqlite/snort_crud.db", '', '',
        { RaiseError => 1, PrintError => 0 });
    (my $key = lc $uuid) =~ s/-//g;
    my ($data) = $store->selectrow_array('SELECT data FROM objects WHERE uuid = ?', undef, $key);
    $store->disconnect;
    die "no exported realm $uuid\n" unless defined $data;
    my $realm = PJBStub::decode($data);
    my $server = $realm->{directory_configurations}[0] or die "realm $uuid has no directory\n";
    my @users = map { $_->{samaccountname} // $_->{uid} // $_->{cn} }
        _search($realm, $server, $realm->{baseDN}, '(objectClass=person)', qw(sAMAccountName uid cn));
    my @groups = map { $_->{cn} } _search($realm, $server, $realm->{groupDN} || $realm->{baseDN},
        '(|(objectClass=group)(objectClass=groupOfNames)(objectClass=groupOfUniqueNames))', 'cn');

    my $db = PJBStub::box_db();
    my $id = $realm->{realmID};
    $db->do('INSERT INTO realm_info (realm_id, name, deleted_time) VALUES (?, ?, 0) '
        . 'ON DUPLICATE KEY UPDATE name = VALUES(name), deleted_time = 0', undef, $id, $realm->{name});
    for ([user_identities => 'username', \@users], [user_group => 'name', \@groups]) {
        my ($table, $column, $names) = @$_;
        $db->do("UPDATE $table SET deleted = 1 WHERE realm_id = ?", undef, $id);
        $db->do("INSERT INTO $table ($column, realm_id, deleted) VALUES (?, ?, 0) ON DUPLICATE KEY UPDATE deleted = 0",
            undef, $_, $id) for grep { defined } @$names;
    }
    $db->commit;
    $db->disconnect;
    return { users => scalar(@users), groups => scalar(@groups) };
}

# the entries below BASE that match FILTER, each a hash of the first value of each attribute asked
# for (lower-case names), from ldapsearch bound as the realm's user (the password on its stdin)
sub _search {
    my ($realm, $server, $base, $filter, @attributes) = @_;
    my $scheme = ($server->{encryption} // '') eq 'LDAPS' ? 'ldaps' : 'ldap';
    my @tls = ($server->{encryption} // '') eq 'STARTTLS' ? ('-ZZ') : ();
    my $pid = IPC::Open2::open2(my $out, my $in, 'ldapsearch', '-x', @tls, '-LLL', '-o', 'ldif-wrap=no',
        '-H', "$scheme://$server->{hostname}:$server->{port}", '-D', $realm->{ldapUsername}, '-y', '/dev/stdin',
        '-b', $base, $filter, @attributes);
    print $in $realm->{ldapPassword};
    close($in);
    my (@entries, $entry);
    while (my $line = <$out>) {
        chomp $line;
        if ($line =~ /^dn::? /) {
            push @entries, $entry = {};
        } elsif ($entry && $line =~ /^([\w-]+)(::?) (.*)$/) {
            $entry->{lc $1} //= $2 eq '::' ? MIME::Base64::decode_base64($3) : $3;
        }
    }
    close($out);
    waitpid($pid, 0);
    die "ldapsearch of $base failed with exit code " . ($? >> 8) . "\n" if $? != 0;
    return @entries;
}

1;
