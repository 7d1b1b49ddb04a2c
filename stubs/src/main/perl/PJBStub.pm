# Stand-in (not the box's module): shared code of the stand-ins for the box's perl library
# (FlyLoader.pm and the SF:: modules it loads). The box root is taken from where this file lies,
# <root>/ngfw/var/sf/lib/perl/<version>/PJBStub.pm or <root>/var/sf/lib/perl/<version>/PJBStub.pm
# (the libraries of the box's two perls: "" on the box, the web application's ims.conf root here);
# the stand-ins keep what they are sent under <root>/var/sf/pjb-stub.
package PJBStub;
use strict;
use warnings;
use Cwd qw(abs_path);
use File::Path qw(make_path);
use JSON::PP;

my $JSON = JSON::PP->new->canonical;

sub root {
    my ($root) = (abs_path(__FILE__) =~ m{^(.*?)(?:/ngfw)?/var/sf/lib/perl/[^/]+/PJBStub\.pm$});
    die "PJBStub.pm does not lie below var/sf/lib/perl/ of a root\n" unless defined $root;
    return $root;
}

sub state_dir {
    my ($sub) = @_;
    my $dir = root() . '/var/sf/pjb-stub' . (defined $sub ? "/$sub" : '');
    make_path($dir) unless -d $dir;
    return $dir;
}

sub decode {
    my ($text) = @_;
    return $JSON->decode($text);
}

sub encode {
    my ($value) = @_;
    return $JSON->encode($value);
}

# the JSON kept in a file of the state folder, or undef when there is none
sub read_state {
    my ($name) = @_;
    my $text = read_file(state_dir() . "/$name");
    return defined $text ? $JSON->decode($text) : undef;
}

sub write_state {
    my ($name, $value) = @_;
    write_file(state_dir() . "/$name", $JSON->encode($value));
}

# writes a file whole: the text goes to FILE.new, which then takes the file's place
sub write_file {
    my ($file, $text) = @_;
    open(my $fh, '>', "$file.new") or die "cannot write $file: $!\n";
    print $fh $text;
    close($fh) or die "cannot write $file: $!\n";
    rename("$file.new", $file) or die "cannot write $file: $!\n";
}

# the text of a file, or undef when it cannot be read
sub read_file {
    my ($file) = @_;
    open(my $fh, '<', $file) or return undef;
    local $/;
    my $text = <$fh>;
    close($fh);
    return $text;
}

# the KEY=VALUE lines of a box's configuration file (sysinfo.conf, vdb.conf...), a value's quotes dropped
sub conf {
    my ($text) = @_;
    return map { /^\s*(\w+)\s*=\s*"?(.*?)"?\s*$/ ? ($1 => $2) : () } split(/\n/, $text // '');
}

# the value, when it is one uuid (a text); else it dies
sub uuid {
    my ($value) = @_;
    die "not a uuid: " . ($value // 'null') . "\n" unless defined $value && !ref $value && $value =~ /^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$/;
    return $value;
}

# a connection to the box's database (sfsnort, the "root" account of <root>/etc/sf/dbaccess.conf),
# its changes kept by commit
sub box_db {
    require DBI;
    my $account = decode(read_file(root() . '/etc/sf/dbaccess.conf') // die "cannot read dbaccess.conf: $!\n")->{root};
    return DBI->connect('dbi:MariaDB:database=sfsnort;host=localhost', $account->{username}, $account->{password},
        { RaiseError => 1, PrintError => 0, AutoCommit => 0 });
}

# a random uuid (version 4)
sub new_uuid {
    my @b = map { int(rand(256)) } 1 .. 16;
    $b[6] = ($b[6] & 0x0f) | 0x40;
    $b[8] = ($b[8] & 0x3f) | 0x80;
    return sprintf('%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x', @b);
}

1;
