#!/bin/sh
# Stand-in (not the box's script) for /var/cisco/ngfwWebUi/bin/fdm-sru-finalize.sh, which the web
# application runs through sudo once a Rule Update is imported:
#   fdm-sru-finalize.sh MODULE_DIR SRU_CONF_FILE SRU_COMPLETE_FILE
# It puts the update's sru.conf in place as var/sru/sru.conf, writes var/sru/md5sum
# ("SRU_MD5SUM=" the MD5 of the update's .so modules, in name order) and creates the completion
# flag file. Its root is the folder holding var/cisco/ngfwWebUi/bin ("/" on the box).
[ $# -eq 3 ] || { echo "usage: $0 MODULE_DIR SRU_CONF_FILE SRU_COMPLETE_FILE" >&2; exit 1; }
root=${0%/var/cisco/ngfwWebUi/bin/*}
[ "$root" = "$0" ] && root=
[ -f "$2" ] || { echo "no Rule Update configuration $2" >&2; exit 1; }
mkdir -p "$root/var/sru" "$(dirname "$3")" || exit 1
cp "$2" "$root/var/sru/sru.conf" || exit 1
md5=$(find "$1" -name '*.so' 2>/dev/null | sort | xargs -r cat | md5sum | cut -d' ' -f1)
echo "SRU_MD5SUM=$md5" > "$root/var/sru/md5sum" || exit 1
touch "$3"
