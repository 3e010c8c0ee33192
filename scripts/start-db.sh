#!/usr/bin/env bash
# Installs (when missing) and starts the local MariaDB server, which serves as the MySQL server,
# then creates the database and user of src/main/webapp/WEB-INF/jetty-env.xml and loads the
# schema. Run as root; safe to run twice.
set -e
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld
  chown mysql:mysql /run/mysqld
  (mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 1 60); do
    mariadb-admin ping >/dev/null 2>&1 && break
    sleep 1
  done
fi

mariadb -e "CREATE DATABASE IF NOT EXISTS wfm;
  CREATE USER IF NOT EXISTS 'wfm'@'localhost' IDENTIFIED BY 'wfm';
  GRANT ALL PRIVILEGES ON wfm.* TO 'wfm'@'localhost';"
mariadb wfm < src/main/sql/schema.sql
