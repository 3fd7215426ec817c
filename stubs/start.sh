#!/usr/bin/env bash
# Starts the stand-ins in the background on this machine: the backend + weather server (server.py),
# the MQTT broker (Debian's mosquitto) and the farm board (board.sh). Pids and logs go to $DATA_DIR.
# Every setting below can be overridden from the environment, e.g. TEMPERATURE=36 RAIN=2 stubs/start.sh
set -eu
STUBS=$(cd "$(dirname "$0")" && pwd)
DATA_DIR=${DATA_DIR:-$STUBS/data}
SERVER_PORT=${SERVER_PORT:-8080}
DB=${DB:-$DATA_DIR/farm.db}
UPLOADS=${UPLOADS:-$DATA_DIR/uploads}
COSTS=${COSTS:-$STUBS/costs.csv}
LATEST_VERSION=${LATEST_VERSION:-1}
TEMPERATURE=${TEMPERATURE:-30} HUMIDITY=${HUMIDITY:-60} RAIN=${RAIN:-0} WEATHER_CODE=${WEATHER_CODE:-1}
MQTT_PORT=${MQTT_PORT:-1883}
BOARD_PREFIX=${BOARD_PREFIX:-esp32} BOARD_TIMER=${BOARD_TIMER:-farm/timer}
BOARD_TEMP=${BOARD_TEMP:-30.5} BOARD_INTERVAL=${BOARD_INTERVAL:-10}
mkdir -p "$DATA_DIR"

running() { [ -f "$DATA_DIR/$1.pid" ] && kill -0 "$(cat "$DATA_DIR/$1.pid")" 2>/dev/null; }
start() {   # $1 name, rest: command
    local name=$1; shift
    if running "$name"; then echo "$name already running (pid $(cat "$DATA_DIR/$name.pid"))"; return; fi
    "$@" >"$DATA_DIR/$name.log" 2>&1 &
    echo $! >"$DATA_DIR/$name.pid"
    echo "started $name (pid $!, log $DATA_DIR/$name.log)"
}

sed "s/^listener 1883 /listener $MQTT_PORT /" "$STUBS/mosquitto.conf" >"$DATA_DIR/mosquitto.conf"
start mosquitto /usr/sbin/mosquitto -c "$DATA_DIR/mosquitto.conf"
start server python3 "$STUBS/server.py" --port "$SERVER_PORT" --db "$DB" --uploads "$UPLOADS" \
    --costs "$COSTS" --latest-version "$LATEST_VERSION" --temperature "$TEMPERATURE" \
    --humidity "$HUMIDITY" --rain "$RAIN" --weather-code "$WEATHER_CODE"
for _ in $(seq 50); do   # the board needs the broker listening
    (exec 9<>"/dev/tcp/127.0.0.1/$MQTT_PORT") 2>/dev/null && break
    sleep 0.1
done
start board bash "$STUBS/board.sh" --port "$MQTT_PORT" --prefix "$BOARD_PREFIX" --timer "$BOARD_TIMER" \
    --temperature "$BOARD_TEMP" --interval "$BOARD_INTERVAL"
echo "app settings: -Dpyom.server=http://127.0.0.1:$SERVER_PORT/ -Dpyom.weather=http://127.0.0.1:$SERVER_PORT/," \
     "MQTT host 127.0.0.1:$MQTT_PORT"
