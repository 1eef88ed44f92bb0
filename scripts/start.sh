#!/usr/bin/env bash
# Builds the program, starts the backend stand-in (stubs/) and runs the desktop program against it.
# Usage: scripts/start.sh [APP_FOLDER]   (default: target/app). Ports: stand-in 8090 (WebSocket 8091),
# local web API 8081. Main is started again each time it exits with code 2. Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
APP="${1:-target/app}"
mvn -B -q -DskipTests package dependency:copy-dependencies -DoutputDirectory=target/deps -DincludeScope=runtime
CP="target/classes:$(ls target/deps/*.jar | tr '\n' ':')"
java -cp "$CP" com.fm.stubs.backend.BackendStandIn 8090 stubs/data target/standin-out < /dev/null &
STANDIN=$!
trap 'kill $STANDIN 2>/dev/null' EXIT
mkdir -p "$APP"
[ -f "$APP/externalConfig.json" ] || cat > "$APP/externalConfig.json" <<JSON
{"protocol": "http", "main_domain": "localhost:8090", "ws_host": "localhost:8091", "port": "8081"}
JSON
# exit code 2: the program asks to be started again (restart, close_app, shutdown); any other code ends here
while true; do
  rc=0; java -cp "$CP" com.fm.desktop.Main "$APP" || rc=$?
  [ "$rc" -eq 2 ] || exit "$rc"
done
