# Stand-in (not the box's module) for SF::UI::PJB, whose handleRequest(NAME, JSON) the web
# application runs (DirectPerlCommunicator): it calls the function NAME with the entries of the JSON
# array as its arguments and answers {"data":RESULT,"status":0} (a name whose last part starts with
# "_" is a stand-in's own helper, not a function of the box). A function the stand-ins do not
# have, parameters that are no JSON array, or a function that fails, give the error answer
# {"data":{"message":TEXT},"status":1} (the callers read a failure's text from data.message). Each
# request is logged in <root>/var/sf/pjb-stub/requests.log.
package SF::UI::PJB;
use strict;
use warnings;
use PJBStub;

sub handleRequest {
    my ($name, $parameters) = @_;
    my $data = eval {
        no strict 'refs';
        die "unknown function $name\n"
            unless $name =~ /^SF(::\w+)*::[A-Za-z]\w*$/ && $name ne 'SF::UI::PJB::handleRequest' && defined &{$name};
        my $arguments = eval { PJBStub::decode($parameters) };
        die "parameters of $name are no JSON array\n" unless ref $arguments eq 'ARRAY';
        &{$name}(@$arguments);
    };
    if (!defined $data && $@) {
        (my $message = $@) =~ s/\s+\z//;
        _log($name, 1, $message);
        return PJBStub::encode({ data => { message => $message }, status => 1 });
    }
    _log($name, 0, '');
    return PJBStub::encode({ data => $data, status => 0 });
}

# one line for each request in <root>/var/sf/pjb-stub/requests.log: time, function, status, message
sub _log {
    my ($name, $status, $message) = @_;
    my $dir = eval { PJBStub::state_dir() } or return;
    open(my $fh, '>>', "$dir/requests.log") or return;
    print $fh join("\t", scalar(gmtime), $name, $status, $message), "\n";
    close($fh);
}

1;
