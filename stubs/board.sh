#!/usr/bin/env bash
# Stand-in for the ESP32 farm board that AiotActivity drives over MQTT (valves 1-3, pump, timers,
# built-in temperature), using mosquitto_sub/mosquitto_pub.
#   <prefix>/status       "ONLINE" (retained; "OFFLINE" when the board goes away)
#   Built_in/Temp         the given temperature, every --interval seconds
#   <prefix>/{led,sw2,sw3,sw4}/control   ON | OFF switches and answers on <prefix>/.../status;
#                                        GET_STATUS answers with every status
#   <timer>/on_set, off_set   "HH:MM" arms a timer (empty or "0" cancels); the time left goes out
#                             once a second as HH:MM:SS on <timer>/on_countdown, countdown, and
#                             "00:00" when it fires (valve 1 ON / OFF) or is cancelled.
# Usage: board.sh [--host 127.0.0.1] [--port 1883] [--prefix esp32] [--timer farm/timer]
#                 [--temperature 30.5] [--interval 10]
set -u
HOST=127.0.0.1 PORT=1883 PREFIX=esp32 TIMER=farm/timer TEMP=30.5 INTERVAL=10
while [ $# -gt 0 ]; do
    case "$1" in
        --host) HOST=$2 ;;
        --port) PORT=$2 ;;
        --prefix) PREFIX=$2 ;;
        --timer) TIMER=$2 ;;
        --temperature) TEMP=$2 ;;
        --interval) INTERVAL=$2 ;;
        *) sed -n '2,13p' "$0"; exit 2 ;;
    esac
    shift 2
done

pub() { mosquitto_pub -h "$HOST" -p "$PORT" -t "$1" -m "$2" "${@:3}"; }

declare -A STATE=([led]=OFF [sw2]=OFF [sw3]=OFF [sw4]=OFF)
ON_AT="" OFF_AT=""   # epoch seconds at which the on / off timer fires

switch() { STATE[$1]=$2; pub "$PREFIX/$1/status" "$2"; }

all_status() {
    pub "$PREFIX/status" ONLINE -r
    pub Built_in/Temp "$TEMP"
    for sw in led sw2 sw3 sw4; do pub "$PREFIX/$sw/status" "${STATE[$sw]}"; done
}

# Next epoch second at which the clock shows HH:MM (today, or tomorrow if already past).
next_time() {
    local at
    at=$(date -d "$1" +%s) || return 1
    (( at <= $(date +%s) )) && at=$(( at + 86400 ))
    echo "$at"
}

set_timer() {   # $1 on|off, $2 payload
    local at="" topic="$TIMER/countdown"
    [ "$1" = on ] && topic="$TIMER/on_countdown"
    if [[ $2 =~ ^[0-9]{1,2}:[0-9]{2}$ ]]; then
        at=$(next_time "$2") || at=""
    fi
    [ -z "$at" ] && pub "$topic" "00:00"
    if [ "$1" = on ]; then ON_AT=$at; else OFF_AT=$at; fi
}

left() { local s=$(( $1 - NOW )); printf '%02d:%02d:%02d' $(( s / 3600 )) $(( s % 3600 / 60 )) $(( s % 60 )); }

tick() {
    if [ -n "$ON_AT" ]; then
        if (( NOW >= ON_AT )); then ON_AT=""; switch led ON; pub "$TIMER/on_countdown" "00:00"
        else pub "$TIMER/on_countdown" "$(left "$ON_AT")"; fi
    fi
    if [ -n "$OFF_AT" ]; then
        if (( NOW >= OFF_AT )); then OFF_AT=""; switch led OFF; pub "$TIMER/countdown" "00:00"
        else pub "$TIMER/countdown" "$(left "$OFF_AT")"; fi
    fi
    if (( NOW >= NEXT_TEMP )); then pub Built_in/Temp "$TEMP"; NEXT_TEMP=$(( NOW + INTERVAL )); fi
}

handle() {   # $1 topic, $2 payload
    case "$1" in
        "$TIMER/on_set") set_timer on "$2" ;;
        "$TIMER/off_set") set_timer off "$2" ;;
        "$PREFIX"/*/control)
            local sw=${1#"$PREFIX"/}; sw=${sw%/control}
            if [ "$2" = GET_STATUS ]; then all_status
            elif [ -n "${STATE[$sw]+x}" ] && [[ $2 == ON || $2 == OFF ]]; then switch "$sw" "$2"; fi ;;
    esac
}

exec 3< <(exec mosquitto_sub -h "$HOST" -p "$PORT" -F "%t %p" -t "$PREFIX/+/control" -t "$TIMER/on_set" \
    -t "$TIMER/off_set" --will-topic "$PREFIX/status" --will-payload OFFLINE --will-retain)
SUB_PID=$!
trap 'kill "$SUB_PID" 2>/dev/null; pub "$PREFIX/status" OFFLINE -r; exit 0' TERM INT
sleep 0.5
all_status
echo "board stand-in: prefix $PREFIX, timer $TIMER, broker $HOST:$PORT"

NEXT_TEMP=0 LAST=0
while kill -0 "$SUB_PID" 2>/dev/null; do
    if read -r -t 1 -u 3 line; then
        if [[ $line == *" "* ]]; then handle "${line%% *}" "${line#* }"; else handle "$line" ""; fi
    fi
    NOW=$(date +%s)
    if (( NOW != LAST )); then LAST=$NOW; tick; fi
done
echo "board stand-in: lost the broker" >&2
exit 1
