#!/usr/bin/perl
# Stand-in (not the box's script) for /ngfw/usr/local/sf/bin/Syncd.pl, which the web application
# runs after a custom security intelligence feeds refresh (FeedsUpdateHelper.syncSIToSnort) to have
# the inspection engine, a host, load the downloaded lists. It reads each list of
# var/sf/sidns_download and var/sf/siurl_download below its own root (the folder holding
# usr/local/sf/bin, "/" on the box) and keeps what it signalled, each list's MD5 by folder and name,
# in var/sf/pjb-stub/syncd.json; it prints the number of lists. Exit code as the caller reads it:
# 0 signalled, another when a list could not be read.
use strict;
use warnings;
use Digest::MD5;
use File::Path qw(make_path);
use JSON::PP;

(my $root = $0) =~ s{/usr/local/sf/bin/[^/]+$}{};
$root = '' if $root eq $0;
my %lists;
for my $folder (qw(sidns_download siurl_download)) {
    my $dir = "$root/var/sf/$folder";
    opendir(my $dh, $dir) or next;
    for my $name (sort grep { -f "$dir/$_" && !/\.new$/ } readdir($dh)) {
        open(my $fh, '<', "$dir/$name") or die "cannot read $dir/$name: $!\n";
        binmode($fh);
        $lists{$folder}{$name} = Digest::MD5->new->addfile($fh)->hexdigest;
        close($fh);
    }
    closedir($dh);
}
make_path("$root/var/sf/pjb-stub");
open(my $out, '>', "$root/var/sf/pjb-stub/syncd.json") or die "cannot write syncd.json: $!\n";
print $out JSON::PP->new->canonical->encode(\%lists);
close($out) or die "cannot write syncd.json: $!\n";
my $count = 0;
$count += keys %{$lists{$_}} for keys %lists;
print "$count lists signalled\n";
