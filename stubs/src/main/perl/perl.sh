#!/bin/sh
# Stand-in (not the box's interpreter) for the box's perl, /ngfw/usr/bin/perl below the root, which
# the web application runs as "perl -MFlyLoader ...": this machine's perl with the stand-in's
# library folder (ngfw/var/sf/lib/perl/5.24.4 below the same root, where FlyLoader.pm lies) first
# on @INC.
lib=$(cd "$(dirname "$0")/../../var/sf/lib/perl/5.24.4" && pwd) || exit 2
exec /usr/bin/perl -I"$lib" "$@"
