#!/usr/bin/python3
# Stand-in (not the box's script) for /ngfw/usr/local/sf/bin/fdm_upgrade_status.py, the box's
# upgrade status script, which the web application runs through sudo and python 3 (the box's
# /ngfw/usr/bin/python3, else /usr/bin/python3: UpgradeStatusResource) and whose output it reads
# as a JSON list of UpgradeStatus.
# It reads the box's upgrade state below its own root (the folder holding usr/local/sf/bin,
# /ngfw on the box):
#   var/upgrade/status.log   the progress of the upgrade under way, which the box's installer keeps
#                            (install_update.pl, which the upgrade's start runs on the uploaded
#                            package, and ftd_update_mgr.sh, the revert, cancel and retry), a line a
#                            step: TIME STATE PERCENT MESSAGE, TIME in UTC (2024-05-02T10:00:00Z),
#                            STATE IN_PROGRESS, FAILED or COMPLETED, PERCENT 0 to 100
#   var/upgrade/readiness/   the installer's readiness check logs, PACKAGE.log each, in the same form
#                            with STATE IN_PROGRESS, FAILED or SUCCESS
#   var/upgrade/files/       the package that the upload verified and the upgrade runs on
#   etc/sf/ims.conf          the box's version (SWVERSION, SWBUILD), the upgrade's base version
# Without a status log, or with an empty one, no upgrade is under way: it prints []. Otherwise it
# prints the upgrade (id upgradeJob, the entry the retry reads): its state, progress and message
# are the last line's, its messages all lines, its start the first line's time and its end the
# last one's once it FAILED or COMPLETED. With -u NAME (the upgrade package's name up to its second
# '-') it prints the readiness check of the newest readiness log of a package of that name, or []:
# its state is the last line's once that line is at 100, its checks the lines between the first and
# the last, its detailed failures those that FAILED; times without the zone (UTC), as the caller
# reads them. Exit codes as the caller reads them: 0 read, 3 a line of a log that is none of the form
# above.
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


def read_log(path, states):
    steps = []
    try:
        with open(path) as log:
            for number, line in enumerate(log, 1):
                if not line.strip():
                    continue
                fields = line.split(None, 3)
                try:
                    time = datetime.datetime.strptime(fields[0], TIME_FORMAT)
                    percent = int(fields[2])
                    if fields[1] not in states or not 0 <= percent <= 100:
                        raise ValueError(line)
                except (IndexError, ValueError):
                    sys.stderr.write('%s line %d is no TIME STATE PERCENT MESSAGE: %s' % (path, number, line))
                    sys.exit(3)
                steps.append((time, fields[0], fields[1], percent, fields[3].strip() if len(fields) > 3 else ''))
    except FileNotFoundError:
        pass
    return steps


def readiness(name):
    folder = root + '/var/upgrade/readiness'
    logs = sorted((os.path.getmtime(os.path.join(folder, log)), log) for log in os.listdir(folder)
                  if log.startswith(name) and log.endswith('.log')) if os.path.isdir(folder) else []
    steps = read_log(os.path.join(folder, logs[-1][1]), ('IN_PROGRESS', 'FAILED', 'SUCCESS')) if logs else []
    if not steps:
        return []
    first, last = steps[0], steps[-1]
    done = len(steps) > 1 and last[3] == 100
    checks = steps[1:-1] if done else steps[1:]
    filename = logs[-1][1][:-len('.log')]
    return [{
        'state': last[2] if done else 'IN_PROGRESS',
        'filename': filename,
        'baseVersion': version,
        'targetVersion': filename.split('-', 1)[-1].split('.sh')[0],
        'message': last[4],
        'progressPercent': last[3],
        'startTime': first[0].isoformat(),
        'endTime': last[0].isoformat() if done else None,
        'elapsedTimeInSeconds': int(((last[0] if done else datetime.datetime.now(datetime.timezone.utc).replace(tzinfo=None)) - first[0]).total_seconds()),
        'totalScripts': len(checks),
        'failedScripts': len([s for s in checks if s[2] == 'FAILED']),
        'detailedFailures': [{'message': s[4]} for s in checks if s[2] == 'FAILED'],
        'cumulativeMessages': [{'timestamp': s[0].isoformat(), 'message': s[4], 'progressPercent': s[3]} for s in steps],
    }]


conf = read_conf(root + '/etc/sf/ims.conf')
version = conf.get('SWVERSION', '') + ('-' + conf['SWBUILD'] if conf.get('SWBUILD') else '')
if len(sys.argv) == 3 and sys.argv[1] == '-u':
    print(json.dumps(readiness(sys.argv[2])))
    sys.exit(0)
steps = read_log(root + '/var/upgrade/status.log', STATES)
if not steps:
    print('[]')
    sys.exit(0)

first, last = steps[0], steps[-1]
state = last[2]
end = None if state == 'IN_PROGRESS' else last[0]
files = root + '/var/upgrade/files'
packages = sorted((os.path.getmtime(os.path.join(files, name)), name) for name in os.listdir(files)) if os.path.isdir(files) else []
status = {
    'id': 'upgradeJob',
    'state': state,
    'upgradePackageFilename': packages[-1][1] if packages else None,
    'baseVersion': version,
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
