#!/usr/bin/env bash
# Starts a throwaway PostgreSQL cluster on 127.0.0.1 (installing Debian's server when absent),
# creates database brevir anew with src/main/resources/brevir.sql, and prints the settings to use:
#   eval "$(bash bin/start-postgres.sh)"
# As root, the cluster runs as the postgres user. PGPORT chooses the port (55432).
set -euo pipefail
port=${PGPORT:-55432}
schema=$(cd "$(dirname "$0")/.." && pwd)/src/main/resources/brevir.sql
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
    { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql; } >&2
fi
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
if ! "$bin/pg_isready" -q -h 127.0.0.1 -p "$port"; then
    dir=$(mktemp -d /tmp/brevir-pg.XXXXXX)
    as_owner=()
    if [ "$(id -u)" = 0 ]; then
        chown postgres "$dir"
        as_owner=(runuser -u postgres --)
    fi
    "${as_owner[@]}" "$bin/initdb" -D "$dir/data" -U postgres --auth=trust >/dev/null
    "${as_owner[@]}" "$bin/pg_ctl" -D "$dir/data" -l "$dir/log" -w \
        -o "-c listen_addresses=127.0.0.1 -p $port -k $dir" start >&2
fi
psql -q -h 127.0.0.1 -p "$port" -U postgres -d postgres -c "DROP DATABASE IF EXISTS brevir" -c "CREATE DATABASE brevir" >&2
psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$port" -U postgres -d brevir -f "$schema" >&2
echo "export BREVIR_PG_URL='jdbc:postgresql://127.0.0.1:$port/brevir?currentSchema=brevir'"
echo "export BREVIR_PG_USER=postgres BREVIR_PG_PASSWORD="
