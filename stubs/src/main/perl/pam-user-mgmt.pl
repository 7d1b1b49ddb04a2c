#!/usr/bin/perl
# Stand-in (not the box's script) for /var/cisco/ngfwWebUi/bin/pam-user-mgmt.pl, the box's local
# account service, which the web application runs through sudo as
# "pam-user-mgmt.pl authenticate|change-password" with its input one value a line on stdin:
# authenticate reads user and password, change-password reads user, current, new and new again.
# The accounts are the lines "name:SHA-256 hex of the password" of var/cisco/ngfwWebUi/pam-users
# below its own root (the folder holding var/cisco/ngfwWebUi/bin, "/" on the box).
# Exit code 0 when the password matches (and the change is stored), 1 otherwise.
use strict;
use warnings;
use Digest::SHA qw(sha256_hex);

my ($action) = @ARGV;
die "usage: pam-user-mgmt.pl authenticate|change-password\n" unless defined $action;
(my $root = $0) =~ s{/var/cisco/ngfwWebUi/bin/[^/]+$}{};
$root = '' if $root eq $0;
my $accounts = "$root/var/cisco/ngfwWebUi/pam-users";

chomp(my @input = <STDIN>);
my ($user, $password, $new, $confirm) = @input;
exit 1 unless defined $user && defined $password;

my %hash;
if (open(my $in, '<', $accounts)) {
    %hash = map { chomp; split(/:/, $_, 2) } grep { /:/ } <$in>;
    close $in;
}
exit 1 unless defined $hash{$user} && $hash{$user} eq sha256_hex($password);

if ($action eq 'change-password') {
    exit 1 unless defined $new && defined $confirm && $new eq $confirm;
    $hash{$user} = sha256_hex($new);
    open(my $out, '>', $accounts) or exit 1;
    print $out "$_:$hash{$_}\n" for sort keys %hash;
    close $out;
} elsif ($action ne 'authenticate') {
    exit 1;
}
exit 0;
