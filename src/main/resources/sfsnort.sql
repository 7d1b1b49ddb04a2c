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
-- the users' current sessions, which the web application's user session list reads and the
-- non-VPN logout (SF::QueryEngine::Actions) ends
CREATE TABLE IF NOT EXISTS current_user_ip_map (
    id INT NOT NULL,
    ipaddr VARBINARY(16) NOT NULL,
    netmap_num INT NOT NULL DEFAULT 0,
    realm_id INT NOT NULL,
    login_time BIGINT NOT NULL,
    timestamp BIGINT NOT NULL,
    authentication_type INT NOT NULL DEFAULT 0,
    endpoint_profile_id BIGINT NOT NULL DEFAULT 0,
    security_group_id BIGINT NOT NULL DEFAULT 0,
    location_ip VARBINARY(16) NOT NULL,
    pat_range_start INT NOT NULL DEFAULT 0,
    user_pat_start INT NOT NULL DEFAULT 0,
    user_pat_end INT NOT NULL DEFAULT 0,
    vpn_session_index BIGINT,
    vpn_session_type_id SMALLINT NOT NULL DEFAULT 0,
    vpn_group_policy VARCHAR(255),
    vpn_connection_profile VARCHAR(255),
    vpn_client_ip VARBINARY(16),
    vpn_client_os_name VARCHAR(255),
    vpn_client_app_name VARCHAR(255),
    PRIMARY KEY (id, ipaddr, netmap_num)
);
