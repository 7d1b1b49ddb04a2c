#!/bin/sh
# Stand-in (not the box's script) for the box's update manager, which the web application runs
# through sudo as "ftd_update_mgr.sh -t TASK [-v VERSION] -m detach [-f true] [-p PACKAGE]": the revert
# (UpgradeActionUtils, ftdUpdateMgr.script.file, var/scripts/ftdUpdateMgr.sh below the working
# folder) and the cancel and retry (CancelUpgradeResource, RetryUpgradeResource,
# /ngfw/usr/local/sf/bin/ftd_update_mgr.sh below the root); the box's start copies it to both places.
# It works on the installer's files below the box's root (var/upgrade): the upgrade's status log
# status.log (a line a step, TIME STATE PERCENT MESSAGE, as install_update.pl writes it) and the
# version kept for a revert, revert.conf. With -m detach the steps after the first run in the
# background, a second apart. Tasks and exit codes as the callers read them:
#   update_revert -v VERSION: VERSION is the one revert.conf keeps; it writes the status log anew,
#     reverting to VERSION, and removes revert.conf at the end: 188 started, 2 nothing to revert or
#     another version, 3 an upgrade under way (-f true reverts anyway);
#   update_cancel: an upgrade that the log shows under way or failed ends FAILED, cancelled: the
#     installer still running (install.pid) is ended and the version kept for a revert dropped:
#     158 started, 2 no such upgrade;
#   retry_ftd_upgrade -p PACKAGE: an upgrade that the log shows FAILED is started again by the
#     installer on PACKAGE, the name of its package in var/upgrade/files (RetryUpgradeResource sends
#     the one the upgrade's status names): 252 started, 2 no failed upgrade or no such package, else
#     the installer's.
# Any other call: 1.
case $0 in
  */usr/local/sf/bin/*) root=${0%/usr/local/sf/bin/*} ;;
  *) root=$(dirname "$0")/../.. ;;
esac
root=$(cd "$root" && pwd)
log=$root/var/upgrade/status.log
task= version= mode= force=false package=
while getopts t:v:m:f:p: opt; do
  case $opt in t) task=$OPTARG ;; v) version=$OPTARG ;; m) mode=$OPTARG ;; f) force=$OPTARG ;; p) package=$OPTARG ;; *) exit 1 ;; esac
done
last=$(grep -v '^[[:space:]]*$' "$log" 2>/dev/null | tail -n 1 | awk '{print $2}')

step() {
  [ "$3" = 0 ] || sleep 1
  echo "$(date -u +%Y-%m-%dT%H:%M:%SZ) $1 $2 $3" >> "$log"
}

# the first step now, the others (the function named) in the background with -m detach
run() {
  if [ "$mode" = detach ]; then
    (setsid "$0" -t "$task" -v "$version" -m steps -f "$force" </dev/null >/dev/null 2>&1 &)
  else
    steps
  fi
  exit "$1"
}

case $task in
  update_revert)
    [ -s "$root/var/upgrade/revert.conf" ] || { echo "no version kept for a revert"; exit 2; }
    kept=$(sed -n 's/^REVERT_VERSION=//p' "$root/var/upgrade/revert.conf")
    [ "$version" = "$kept" ] || { echo "version $kept is kept for a revert, not $version"; exit 2; }
    if [ "$mode" != steps ]; then
      [ "$last" != IN_PROGRESS ] || [ "$force" = true ] || { echo "an upgrade is under way"; exit 3; }
      : > "$log"; step IN_PROGRESS 0 "Revert to $version started"
    fi
    steps() {
      step IN_PROGRESS 50 "Restored version $version"
      rm -f "$root/var/upgrade/revert.conf"
      step COMPLETED 100 "Revert to $version completed; the device reboots into it"
    }
    run 188 ;;
  update_cancel)
    [ "$last" = IN_PROGRESS ] || [ "$last" = FAILED ] || { echo "no upgrade to cancel"; exit 2; }
    [ "$mode" = steps ] || step IN_PROGRESS 0 "Cancelling the upgrade"
    steps() {
      [ -s "$root/var/upgrade/install.pid" ] && kill "$(cat "$root/var/upgrade/install.pid")" 2>/dev/null
      rm -f "$root/var/upgrade/install.pid" "$root/var/upgrade/revert.conf"
      step FAILED 100 "Upgrade cancelled; the device keeps its version"
    }
    run 158 ;;
  retry_ftd_upgrade)
    [ "$last" = FAILED ] || { echo "no failed upgrade to retry"; exit 2; }
    [ -n "$package" ] && [ -f "$root/var/upgrade/files/$package" ] || { echo "no upgrade package $package"; exit 2; }
    "$root/usr/local/sf/bin/install_update.pl" "$root/var/upgrade/files/$package" --detach || exit $?
    exit 252 ;;
  *) echo "usage: $0 -t update_revert|update_cancel|retry_ftd_upgrade [-v VERSION] -m detach [-f true] [-p PACKAGE]" >&2; exit 1 ;;
esac
