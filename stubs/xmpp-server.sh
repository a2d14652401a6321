#!/usr/bin/env bash
# Starts or stops Debian's prosody for the tests and the example: 127.0.0.1:5222, host localhost,
# with fresh accounts for the app, the device stand-in and the vendor server stand-in.
# Usage: bash stubs/xmpp-server.sh start|stop
set -eu
cd "$(dirname "$0")"
export LIFE_PROSODY_DATA="$PWD/../target/prosody"
CONFIG="$PWD/prosody.cfg.lua"

stop() {
    if [ -f "$LIFE_PROSODY_DATA/prosody.pid" ]; then
        kill "$(cat "$LIFE_PROSODY_DATA/prosody.pid")" 2>/dev/null || true
        rm -f "$LIFE_PROSODY_DATA/prosody.pid"
    fi
}

case "${1:-}" in
start)
    stop
    rm -rf "$LIFE_PROSODY_DATA"
    mkdir -p "$LIFE_PROSODY_DATA"
    for account in "app apppass" "device devicepass" "vendor vendorpass"; do
        set -- $account
        prosodyctl --config "$CONFIG" register "$1" localhost "$2"
    done
    prosody --config "$CONFIG" -D
    for _ in $(seq 50); do
        (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
        sleep 0.2
    done
    echo "prosody did not start; see $LIFE_PROSODY_DATA/prosody.log" >&2
    exit 1
    ;;
stop)
    stop
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
