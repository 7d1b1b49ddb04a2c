#!/usr/bin/python3
# Stand-in (not the box's script) for /ngfw/usr/local/sf/bin/fdm_upgrade_status.py, the box's
# upgrade status script, which the web application runs through sudo and python 3 (the box's
# /ngfw/usr/bin/python3, else /usr/bin/python3: UpgradeStatusResource) and whose output it reads
# as a JSON list of UpgradeStatus.
# It reads the box's upgrade state below its own root (the folder holding usr/local/sf/bin,
# /ngfw on the box):
#   var/upgrade/status.log   the progress of the upgrade under way, which the box's installer keeps
#                            (install_update.pl, which the upgrade's start runs on the uploaded
#                            package; it has no stand-in, so the log is written by hand), a line a
#                            step: TIME STATE PERCENT MESSAGE, TIME in UTC (2024-05-02T10:00:00Z),
#                            STATE IN_PROGRESS, FAILED or COMPLETED, PERCENT 0 to 100
#   var/upgrade/files/       the package that the upload verified and the upgrade runs on
#   etc/sf/ims.conf          the box's version (SWVERSION, SWBUILD), the upgrade's base version
# Without a status log, or with an empty one, no upgrade is under way: it prints []. Otherwise it
# prints the upgrade (id upgradeJob, the entry the retry reads): its state, progress and message
# are the last line's, its messages all lines, its start the first line's time and its end the
# last one's once it FAILED or COMPLETED. Exit codes as the caller reads them: 0 read, 3 a line of
# the status log that is none of the form above.
import datetime
import json
import os
import sys

TIME_FORMAT = '%Y-%m-%dT%H:%M:%SZ'
STATES = ('IN_PROGRESS', 'FAILED', 'COMPLETED')

here = os.path.dirname(os.path.abspath(__file__))
root = here[:-len('/usr/local/sf/bin')] if here.endswith('/usr/local/sf/bin') else ''


def read_conf(path):
    conf = {}
    with open(path) as f:
        for line in f:
            key, _, value = line.strip().partition('=')
            conf[key] = value.strip('"')
    return conf


steps = []
try:
    with open(root + '/var/upgrade/status.log') as log:
        for number, line in enumerate(log, 1):
            if not line.strip():
                continue
            fields = line.split(None, 3)
            try:
                time = datetime.datetime.strptime(fields[0], TIME_FORMAT)
                percent = int(fields[2])
                if fields[1] not in STATES or not 0 <= percent <= 100:
                    raise ValueError(line)
            except (IndexError, ValueError):
                sys.stderr.write('status.log line %d is no TIME STATE PERCENT MESSAGE: %s' % (number, line))
                sys.exit(3)
            steps.append((time, fields[0], fields[1], percent, fields[3].strip() if len(fields) > 3 else ''))
except FileNotFoundError:
    pass
if not steps:
    print('[]')
    sys.exit(0)

first, last = steps[0], steps[-1]
state = last[2]
end = None if state == 'IN_PROGRESS' else last[0]
files = root + '/var/upgrade/files'
packages = sorted((os.path.getmtime(os.path.join(files, name)), name) for name in os.listdir(files)) if os.path.isdir(files) else []
conf = read_conf(root + '/etc/sf/ims.conf')
status = {
    'id': 'upgradeJob',
    'state': state,
    'upgradePackageFilename': packages[-1][1] if packages else None,
    'baseVersion': conf.get('SWVERSION', '') + ('-' + conf['SWBUILD'] if conf.get('SWBUILD') else ''),
    'canCancel': state != 'COMPLETED',
    'canRetry': state == 'FAILED',
    'message': last[4],
    'detailedFailure': last[4] if state == 'FAILED' else None,
    'startTime': first[1],
    'endTime': last[1] if end else None,
    'progressPercent': last[3],
    'elapsedTimeInSeconds': int(((end or datetime.datetime.now(datetime.timezone.utc).replace(tzinfo=None)) - first[0]).total_seconds()),
    'cumulativeMessages': [{'timestamp': s[1], 'message': s[4], 'progressPercent': s[3]} for s in steps],
}
print(json.dumps([status]))
