#!/usr/bin/perl
# Stand-in (not the engine) for the Snort 3 binary that the custom rule checks run (setting
# ips.ruleimport.snort3) as "snort3 --daq-dir DIR -Q -R RULES --dump-rule-meta". It parses each rule
# of RULES, "ACTION PROTO SRC SPORT DIR DST DPORT ( OPTION; ... )", and prints one JSON line a rule:
# gid and rev (1 when not given), sid, msg, proto, classtype, action, the rule's text, and the
# flowbits it checks and sets and its services. A rule it can't parse gives an "ERROR:" line on
# stderr and exit code 1, as the engine's rule check does.
use strict;
use warnings;
use JSON::PP;

my ($file) = map { $ARGV[$_ + 1] } grep { $ARGV[$_] eq '-R' } 0 .. $#ARGV;
defined $file or die "usage: snort3 --daq-dir DIR -Q -R RULES --dump-rule-meta\n";
open(my $in, '<', $file) or die "ERROR: $file: $!\n";
my %actions = map { $_ => 1 } qw(alert block drop pass rewrite reject log);
my ($errors, @out) = (0);
while (my $line = <$in>) {
    chomp $line;
    next if $line =~ /^\s*(#|$)/;
    my $error = parse($line, \@out);
    next unless $error;
    print STDERR "ERROR: $file:$.: $error\n";
    $errors++;
}
close($in);
exit 1 if $errors;
print "$_\n" for @out;
exit 0;

sub parse {
    my ($text, $out) = @_;
    my ($action, $proto, $options) = $text =~ /^\s*(\S+)\s+(\S+)\s+\S+\s+\S+\s+(?:->|<>)\s+\S+\s+\S+\s*\((.*)\)\s*$/
        or return "rule header or option list malformed";
    return "unknown rule action '$action'" unless $actions{$action};
    my %rule = (gid => 1, rev => 1, action => $action, proto => $proto, rule => $text, checks => [], sets => [], services => []);
    for my $option (grep { /\S/ } split /;(?=(?:[^"]*"[^"]*")*[^"]*$)/, $options) {
        my ($key, $value) = $option =~ /^\s*([\w.]+)\s*(?::\s*(.*?))?\s*$/ or return "option '$option' malformed";
        $value =~ s/^"(.*)"$/$1/ if defined $value;
        if ($key =~ /^(gid|sid|rev)$/) {
            return "$key needs a number" unless defined $value && $value =~ /^\d+$/;
            $rule{$key} = $value + 0;
        } elsif ($key =~ /^(msg|classtype)$/) {
            $rule{$key} = $value;
        } elsif ($key eq 'flowbits' && defined $value && $value =~ /^(isset|set)\s*,\s*(\S+)/) {
            push @{$rule{$1 eq 'set' ? 'sets' : 'checks'}}, $2;
        } elsif ($key eq 'service' && defined $value) {
            push @{$rule{services}}, split /\s*,\s*/, $value;
        }
    }
    return "rule has no sid" unless defined $rule{sid};
    push @$out, JSON::PP->new->canonical->encode(\%rule);
    return undef;
}
