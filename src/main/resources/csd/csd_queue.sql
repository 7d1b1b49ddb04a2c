-- Table of the CSD agent (com.cisco.csd.websocket) in the sfsnort database: its troubleshoot tasks, read by
-- column position as type, aq_id, state. One row per type: "new" is the task in flight, "old" the
-- last one finished, so a second "new" insert fails while a task runs.
CREATE DATABASE IF NOT EXISTS sfsnort;
CREATE TABLE IF NOT EXISTS sfsnort.csd_queue (
    type VARCHAR(8) NOT NULL PRIMARY KEY,
    aq_id VARCHAR(64) NOT NULL,
    state INT NOT NULL
);
