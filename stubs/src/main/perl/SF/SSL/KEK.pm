# Stand-in (not the box's module) for SF::SSL::KEK::encryptKeyForOnBoxDeploy, which a deployment
# calls with the private key of each internal certificate, in PEM (CertEncryptToolPjbComm): it
# encrypts the key under the key-encryption key that the stand-in keeps in
# <root>/var/sf/pjb-stub/kek/kek.key (32 random bytes in hex, made at the first call) with
# "openssl enc -aes-256-cbc -pbkdf2" and answers kek_encrypted_key (the encrypted key, base64),
# kek_filename (the key file, as the box names it: below the root) and kek_sha (SHA-256 of the key
# file, hex), the three values the deployment stores beside the certificate.
package SF::SSL::KEK;
use strict;
use warnings;
use Digest::SHA ();
use IPC::Open2 ();
use PJBStub;

sub encryptKeyForOnBoxDeploy {
    my ($key) = @_;
    die "the key to encrypt is no PEM text\n"
        unless defined $key && !ref $key && $key =~ /^-----BEGIN [A-Z0-9 ]+-----\r?\n/;
    my $kekFile = PJBStub::state_dir('kek') . '/kek.key';
    if (!-f $kekFile) {
        open(my $random, '<:raw', '/dev/urandom') or die "cannot read /dev/urandom: $!\n";
        read($random, my $bytes, 32) == 32 or die "cannot read /dev/urandom\n";
        close($random);
        my $new = "$kekFile.$$";
        my $old = umask(077);
        open(my $out, '>', $new) or die "cannot write $new: $!\n";
        print $out unpack('H*', $bytes), "\n";
        close($out) or die "cannot write $new: $!\n";
        umask($old);
        # a deployment encrypts several keys at once: the key file that another call made first stays
        link($new, $kekFile);
        unlink($new);
    }
    my $pid = IPC::Open2::open2(my $encrypted, my $plain,
        'openssl', 'enc', '-aes-256-cbc', '-pbkdf2', '-salt', '-a', '-A', '-pass', "file:$kekFile");
    print $plain $key;
    close($plain);
    my $text = do { local $/; <$encrypted> };
    close($encrypted);
    waitpid($pid, 0);
    die "openssl enc failed with exit code " . ($? >> 8) . "\n" if $? != 0 || !length($text // '');
    (my $boxName = $kekFile) =~ s/^\Q${\ PJBStub::root()}\E//;
    return {
        kek_encrypted_key => $text,
        kek_filename => $boxName,
        kek_sha => Digest::SHA->new(256)->addfile($kekFile, 'b')->hexdigest,
    };
}

1;
