#!/usr/bin/env bash
# Stand-in for the PolarDB server: a throwaway PostgreSQL cluster from Debian's packages (installed
# when absent), listening on localhost:55444, superuser postgres with password "polardb"
# (password authentication), SSL on with a self-signed certificate for localhost, and the PolarDB
# catalog tables that DESCRIBE reads (pg_catalog.pg_pkg, pg_catalog.pg_synonym), empty.
# Does nothing when it already runs.  Usage: stubs/polardb-server.sh [stop]
set -euo pipefail
PORT=55444
DATA=${POLARDB_DATA:-/tmp/polardb-stand-in}
PASSWORD=polardb

bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
if [ -z "$(bin)" ] || ! command -v openssl >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql openssl >/dev/null
fi
BIN=$(bin)
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if [ "${1:-}" = stop ]; then
  as_pg "$BIN/pg_ctl" -D "$DATA" -m fast stop
  exit 0
fi
if "$BIN/pg_isready" -q -h localhost -p $PORT; then
  exit 0
fi

if [ ! -f "$DATA/PG_VERSION" ]; then
  rm -rf "$DATA"
  mkdir -p "$DATA"
  echo "$PASSWORD" > "$DATA.pw"
  [ "$(id -u)" = 0 ] && chown postgres "$DATA" "$DATA.pw"
  as_pg "$BIN/initdb" -D "$DATA" -U postgres --pwfile="$DATA.pw" --auth=scram-sha-256 -E UTF8 --locale=C.UTF-8 >/dev/null
  rm -f "$DATA.pw"
  as_pg openssl req -new -x509 -days 3650 -nodes -subj /CN=localhost -addext subjectAltName=DNS:localhost \
    -keyout "$DATA/server.key" -out "$DATA/server.crt" 2>/dev/null
  chmod 600 "$DATA/server.key"
  echo "ssl = on" >> "$DATA/postgresql.conf"
fi

as_pg "$BIN/pg_ctl" -D "$DATA" -l "$DATA/server.log" -w -s \
  -o "-p $PORT -k /tmp -c listen_addresses=localhost" start
PGPASSWORD=$PASSWORD "$BIN/psql" -q -h localhost -p $PORT -U postgres -d postgres <<'SQL'
SET allow_system_table_mods = on;
CREATE TABLE IF NOT EXISTS pg_catalog.pg_pkg (pkgname name, pkgnamespace oid);
CREATE TABLE IF NOT EXISTS pg_catalog.pg_synonym (synname name, objnamespace name, objname name);
GRANT SELECT ON pg_catalog.pg_pkg, pg_catalog.pg_synonym TO PUBLIC;
SQL
