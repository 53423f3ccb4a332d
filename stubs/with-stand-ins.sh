#!/usr/bin/env bash
# Starts the stand-ins on this machine, runs the command given (e.g. mvn -B test), then stops them:
# the camera API (camera/server.py, port 8089) and the Parse backend (parse/index.js) on a PostgreSQL
# cluster of its own (port 5433) in a temporary folder. Needs python3, node with parse/node_modules
# (npm ci --prefix stubs/parse) and Debian's postgresql.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=$(mktemp -d)
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
as_pg=()
if [ "$(id -u)" = 0 ]; then as_pg=(runuser -u postgres --); chown postgres "$run"; fi
pids=()
stop() {
    kill "${pids[@]}" 2>/dev/null || true
    "${as_pg[@]}" "$pgbin/pg_ctl" -D "$run/pg" stop -m fast >/dev/null 2>&1 || true
    rm -rf "$run"
}
trap stop EXIT

python3 "$here/camera/server.py" 8089 2>"$run/camera.log" & pids+=($!)

"${as_pg[@]}" "$pgbin/initdb" -D "$run/pg" -U postgres -A trust >/dev/null
"${as_pg[@]}" "$pgbin/pg_ctl" -D "$run/pg" -l "$run/pg.log" -w \
    -o "-p 5433 -k $run -c listen_addresses=127.0.0.1" start >/dev/null
(cd "$run" && exec node "$here/parse/index.js") >"$run/parse.log" 2>&1 & pids+=($!)

for _ in $(seq 60); do
    curl -sf http://127.0.0.1:1337/parse/health >/dev/null && break
    sleep 1
done
curl -sf http://127.0.0.1:1337/parse/health >/dev/null || { cat "$run/parse.log"; exit 1; }
"$@"
