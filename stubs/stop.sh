#!/usr/bin/env bash
# Stops the stand-ins started by start.sh (board, backend/weather server, MQTT broker) by their pids.
STUBS=$(cd "$(dirname "$0")" && pwd)
DATA_DIR=${DATA_DIR:-$STUBS/data}
for name in board server mosquitto; do
    pidfile=$DATA_DIR/$name.pid
    [ -f "$pidfile" ] || continue
    pid=$(cat "$pidfile")
    if kill "$pid" 2>/dev/null; then
        for _ in $(seq 30); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        echo "stopped $name (pid $pid)"
    fi
    rm -f "$pidfile"
done
