-- Tables of the config dispatcher's records in the sfsnort database (mappings: DeploymentContextRecord.hbm.xml,
-- NodeJoinContextRecord.hbm.xml, NodeDetailsRecord.hbm.xml).
CREATE TABLE IF NOT EXISTS deploymentcontext (
    dbVersion BIGINT NOT NULL PRIMARY KEY,
    transactionId BIGINT,
    sequenceId INT,
    managerUuid VARCHAR(255),
    updatedTime BIGINT,
    linaConfigStatus VARCHAR(255),
    remoteAppConfigStatus VARCHAR(255),
    deploymentType VARCHAR(255),
    deploymentMode VARCHAR(255),
    deploymentStatus VARCHAR(255),
    dbFilePathName VARCHAR(1024),
    contextMapData LONGTEXT,
    policyDbPath VARCHAR(1024),
    linaCurrentIndex INT,
    linaErrorIndex INT
);
CREATE TABLE IF NOT EXISTS nodejoincontext (
    id BIGINT NOT NULL PRIMARY KEY,
    masterNodeId INT,
    slaveNodeId INT,
    masterSerialNum VARCHAR(255),
    slaveSerialNum VARCHAR(255),
    clusterName VARCHAR(255),
    transactionId BIGINT,
    deploymentStatus VARCHAR(255),
    reason LONGTEXT,
    dbFilePathName VARCHAR(1024),
    policyDbPath VARCHAR(1024),
    contextMapData LONGTEXT,
    timestamp BIGINT,
    deploymentMode VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS nodedetails (
    nodeId INT NOT NULL PRIMARY KEY,
    isMaster BOOLEAN,
    nodeName VARCHAR(255),
    nodeSerialNum VARCHAR(255),
    clusterName VARCHAR(255),
    nodeState VARCHAR(255),
    cclIp VARCHAR(255),
    heartbeatTimestamp BIGINT,
    deviceVersion VARCHAR(255)
);
