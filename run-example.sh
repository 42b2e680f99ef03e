#!/usr/bin/env bash
# Starts the stand-in server, runs the example host against it, prints what the server received
# and stops the server. PORT sets the server's port (8443 when unset).
set -euo pipefail
cd "$(dirname "$0")"
port="${PORT:-8443}"
mkdir -p target
java stubs/LogServer.java "$port" > target/server.log 2>&1 &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
until grep -q listening target/server.log; do
    kill -0 "$server"
    sleep 0.5
done
mvn -B -q -Pexample test -Dexample.port="$port"
echo "--- what the server received:"
cat target/server.log
