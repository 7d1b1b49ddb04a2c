# Stand-in (not the box's module) for SF::UMPD::Transaction::userRequest, which a deployment calls
# to have the box make the policy deployment database ({updateFWStatus, updatePolicyReferences,
# policyUuid, ngfwOnBoxExportDb, deployFrameworkVersion, isForceDeploy}; UserRequestTask). It makes
# <root>/var/sf/pjb-stub/transactions/ID/policy_deployment.db, a folder of its own for each request:
# a copy of the exported configuration database ngfwOnBoxExportDb (the configuration that the
# policy apply script takes), with the tables that the deployment then fills and the config
# dispatcher reads: lina_config (the engine's configuration and its checksum; the dispatcher writes
# full_cli), LINA_FILE_DEPLOYMENT and LINA_DIR_PURGE. It answers {dbLocation}, the database's path
# as the box names it (below the root), which the caller relocates and moves.
package SF::UMPD::Transaction;
use strict;
use warnings;
use File::Copy ();
use File::Path ();
use Time::HiRes ();
use PJBStub;

my @TABLES = (
    'CREATE TABLE IF NOT EXISTS lina_config (delta_cli TEXT, delta_cli_checksum TEXT, full_cli TEXT)',
    'CREATE TABLE IF NOT EXISTS LINA_FILE_DEPLOYMENT (NAME TEXT, DEPLOYMENT_FILE_PATH TEXT, LINA_FILE_PATH TEXT, md5sum TEXT)',
    'CREATE TABLE IF NOT EXISTS LINA_DIR_PURGE (LINA_DIR_PATH TEXT, DELETE_FLAG INTEGER)',
);

sub userRequest {
    my ($request) = @_;
    die "userRequest wants {policyUuid, ...}\n" unless ref $request eq 'HASH' && defined $request->{policyUuid};
    require DBI;
    require DBD::SQLite;
    my $export = $request->{ngfwOnBoxExportDb};
    die "no exported configuration database $export\n" if defined $export && !-f $export;
    my $id = sprintf('%d', Time::HiRes::time() * 1000);
    my $dir = PJBStub::state_dir('transactions') . "/$id";
    die "transaction $id exists\n" if -e $dir;
    File::Path::make_path($dir);
    my $db = "$dir/policy_deployment.db";
    if (defined $export) {
        File::Copy::copy($export, $db) or die "cannot copy $export: $!\n";
    }
    my $dbh = DBI->connect("dbi:SQLite:dbname=$db", '', '', { RaiseError => 1, PrintError => 0 });
    $dbh->do($_) for @TABLES;
    $dbh->disconnect;
    (my $boxName = $db) =~ s/^\Q${\ PJBStub::root()}\E//;
    return { dbLocation => $boxName };
}

1;
