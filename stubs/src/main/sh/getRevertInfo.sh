#!/bin/sh
# Stand-in (not the box's script) for the box's revert information script, ftd.getRevertInfo.script.file
# (var/scripts/getRevertInfo.sh below the working folder, the box's root), which the web application
# runs through sudo as "getRevertInfo.sh -I" (UpgradeActionUtils) and whose output it reads as an
# UpgradeRevertInfo. It reads the version that the last install kept for a revert,
# var/upgrade/revert.conf below the root (REVERT_VERSION, SPACE_KB, TIMESTAMP; install_update.pl
# writes it, a revert removes it), and prints it as JSON: revertVersion, spaceUsedByRevert (KB) and
# timestamp. Exit codes as the caller reads them: 0 printed, 1 nothing to revert, 2 usage.
root=$(cd "$(dirname "$0")/../.." && pwd)
[ "$1" = -I ] || { echo "usage: $0 -I" >&2; exit 2; }
[ -s "$root/var/upgrade/revert.conf" ] || exit 1
. "$root/var/upgrade/revert.conf"
printf '{"revertVersion":"%s","spaceUsedByRevert":%d,"timestamp":"%s"}\n' "$REVERT_VERSION" "$SPACE_KB" "$TIMESTAMP"
