-- Tables of the sfsnort database that the launcher's applications read and write.
CREATE TABLE IF NOT EXISTS EM_peers (
    uuid VARCHAR(36) NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    role INT NOT NULL,
    active INT NOT NULL,
    uuid_gw VARCHAR(36) NOT NULL DEFAULT '',
    reg_state INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS deployment_databases (
    transactionId BIGINT NOT NULL,
    sequenceId INT NOT NULL,
    dbVersion BIGINT,
    packageLocation VARCHAR(1024),
    md5sum VARCHAR(255),
    status VARCHAR(32),
    log TEXT,
    linaOutput TEXT,
    managerUuid VARCHAR(36),
    updated DATETIME,
    archivable BIT,
    last BIT,
    PRIMARY KEY (transactionId, sequenceId)
);
CREATE TABLE IF NOT EXISTS ssp_rollback_table (
    transactionId BIGINT NOT NULL PRIMARY KEY,
    timeStamp BIGINT,
    rollbackContent TEXT
);
CREATE TABLE IF NOT EXISTS sensor_data (
    uid VARCHAR(36) NOT NULL PRIMARY KEY,
    ip VARCHAR(64),
    serial_number VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS current_flash_contents (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    deployPath VARCHAR(1024),
    linaPath VARCHAR(1024),
    checkSum VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS startup_flash_contents (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    deployPath VARCHAR(1024),
    linaPath VARCHAR(1024),
    checkSum VARCHAR(255)
);
-- the users and groups of the realms, which the directory download (SF::LDAP) writes and the web
-- application's traffic user and group lists read
CREATE TABLE IF NOT EXISTS realm_info (
    realm_id INT NOT NULL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    deleted_time BIGINT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS user_identities (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(255) NOT NULL,
    realm_id INT NOT NULL,
    for_policy INT NOT NULL DEFAULT 1,
    deleted INT NOT NULL DEFAULT 0,
    UNIQUE (realm_id, username)
);
CREATE TABLE IF NOT EXISTS user_group (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    realm_id INT NOT NULL,
    deleted INT NOT NULL DEFAULT 0,
    UNIQUE (realm_id, name)
);
