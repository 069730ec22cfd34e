CREATE TABLE `servers` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(64) NOT NULL,
  `display_name` VARCHAR(128),
  `online_limit` INT,
  `host` VARCHAR(255) NOT NULL
);

CREATE TABLE `server_groups` (
  `name` VARCHAR(64) NOT NULL,
  `server_regex` VARCHAR(255) NOT NULL
);

CREATE TABLE `bungees` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(64) NOT NULL
);

CREATE TABLE `messages` (
  `key` VARCHAR(255) NOT NULL,
  `message` TEXT,
  `message_en` TEXT,
  `last_change` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE `message_history` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `key` VARCHAR(255) NOT NULL,
  `message` TEXT,
  `change_time` TIMESTAMP NULL
);

CREATE TABLE `message_uses` (
  `key` VARCHAR(255) NOT NULL UNIQUE,
  `count` INT NOT NULL DEFAULT 0,
  `last_change` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

CREATE TABLE `players` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(16) NOT NULL,
  `lang` INT,
  `last_online` BIGINT,
  `registration` BIGINT,
  `seconds_online` INT,
  `region` VARCHAR(64),
  `last_ip` VARCHAR(45),
  `reg_ip` VARCHAR(45),
  `email` VARCHAR(255),
  `version` INT,
  `reg_version` INT,
  `auto_login` BOOLEAN,
  `premium` BOOLEAN,
  `last_server_ip` VARCHAR(255),
  `reg_server_ip` VARCHAR(255),
  `last_client_settings` TEXT,
  `reg_client_settings` TEXT
);

CREATE TABLE `players_settings_option` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `key` VARCHAR(64) NOT NULL
);

CREATE TABLE `players_settings` (
  `player_id` INT NOT NULL,
  `setting_id` INT NOT NULL,
  `value` VARCHAR(255)
);

CREATE TABLE `permissions` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(255) NOT NULL UNIQUE,
  `description` VARCHAR(255)
);

CREATE TABLE `permission_groups` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(64) NOT NULL,
  `is_default` BOOLEAN NOT NULL,
  `priority` INT NOT NULL
);

-- removeGroup deletes only the group's row: its inheritances and permissions go with it, since
-- loading the groups refuses rows that name an unknown group.
CREATE TABLE `permission_group_inheritances` (
  `group_id` INT NOT NULL,
  `group_inheritance_id` INT NOT NULL,
  FOREIGN KEY (`group_id`) REFERENCES `permission_groups` (`id`) ON DELETE CASCADE,
  FOREIGN KEY (`group_inheritance_id`) REFERENCES `permission_groups` (`id`) ON DELETE CASCADE
);

CREATE TABLE `permission_group_permissions` (
  `group_id` INT NOT NULL,
  `permission_id` INT NOT NULL,
  `is_accept` BOOLEAN NOT NULL,
  FOREIGN KEY (`group_id`) REFERENCES `permission_groups` (`id`) ON DELETE CASCADE
);

CREATE TABLE `player_permission_groups` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_id` INT NOT NULL,
  `group_id` INT NOT NULL,
  `expires_on` DATETIME NULL
);

CREATE TABLE `player_permissions` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_id` INT NOT NULL,
  `permission_id` INT NOT NULL,
  `is_accept` BOOLEAN NOT NULL,
  `expires_on` DATETIME NULL
);

CREATE TABLE `player_uuid` (
  `name` VARCHAR(16) NOT NULL,
  `uuid` CHAR(36)
);

CREATE TABLE `skins` (
  `name` VARCHAR(64) NOT NULL,
  `uuid` CHAR(36) NOT NULL,
  `signature` TEXT,
  `value` TEXT
);

CREATE TABLE `player_skin` (
  `player_id` INT NOT NULL,
  `skin` VARCHAR(64)
);

CREATE TABLE `statistics` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(64) NOT NULL UNIQUE
);

CREATE TABLE `player_statistics` (
  `player_id` INT NOT NULL,
  `statistic_id` INT NOT NULL,
  `value` INT NOT NULL
);

CREATE TABLE `player_statistics_7d` (
  `player_id` INT NOT NULL,
  `statistic_id` INT NOT NULL,
  `value` INT NOT NULL
);

CREATE TABLE `player_statistics_30d` (
  `player_id` INT NOT NULL,
  `statistic_id` INT NOT NULL,
  `value` INT NOT NULL
);

CREATE TABLE `player_logs` (
  `server_id` INT NULL,
  `player_id` INT NOT NULL,
  `time` TIMESTAMP NOT NULL,
  `info` TEXT
);

INSERT INTO `permission_groups` (`name`, `is_default`, `priority`) VALUES ('default', TRUE, 0);
