# Stand-in (not the box's module) for SF::System::chooseSnort, which the web application asks for
# the Snort package of the device ({model, swVersion, snortType, flavor}; SnortRepositoryImpl):
# it answers {stdout => "PATH\n"}, the newest package file <root>/var/sf/snort-*/snort-MODEL-VERSION-BUILD-*
# whose VERSION is of the Snort major version asked for.
package SF::System;
use strict;
use warnings;
use PJBStub;

sub chooseSnort {
    my ($request) = @_;
    die "chooseSnort wants {model, snortType}\n"
        unless ref $request eq 'HASH' && defined $request->{model} && defined $request->{snortType};
    my ($model, $type) = @$request{qw(model snortType)};
    my $dir = PJBStub::root() . '/var/sf';
    my ($best, @bestVersion);
    opendir(my $top, $dir) or die "no Snort package for model $model: $dir: $!\n";
    for my $folder (sort grep { /^snort-/ && -d "$dir/$_" } readdir($top)) {
        opendir(my $dh, "$dir/$folder") or next;
        for my $name (sort readdir($dh)) {
            next unless $name =~ /^snort-\Q$model\E-(\d+(?:\.\d+)*)-(\d+)-/ && -f "$dir/$folder/$name";
            my ($version, $build) = ($1, $2);
            my @version = (split(/\./, $version), $build);
            next unless $version[0] eq $type;
            if (!defined $best || _compare(\@version, \@bestVersion) > 0) {
                ($best, @bestVersion) = ("$dir/$folder/$name", @version);
            }
        }
        closedir($dh);
    }
    closedir($top);
    die "no Snort $type package for model $model below $dir\n" unless defined $best;
    return { stdout => "$best\n" };
}

sub _compare {
    my ($a, $b) = @_;
    for my $i (0 .. ($#$a > $#$b ? $#$a : $#$b)) {
        my $c = ($a->[$i] // 0) <=> ($b->[$i] // 0);
        return $c if $c;
    }
    return 0;
}

1;
