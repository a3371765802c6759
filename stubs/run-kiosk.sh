#!/usr/bin/env bash
# Starts the stand-ins (devices, usbrelay, SMS gateway, SMTP) and the kiosk window, with Xvfb when
# there is no display. Logs go to /tmp/damePradlo-*.log. Run from anywhere: ./stubs/run-kiosk.sh
set -eu
cd "$(dirname "$0")/.."
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
python3 stubs/devices.py > /tmp/damePradlo-devices.log 2>&1 & pids+=($!)
python3 stubs/sms_gateway.py > /tmp/damePradlo-sms.log 2>&1 & pids+=($!)
python3 -W ignore -m smtpd -n -c DebuggingServer 127.0.0.1:2525 > /tmp/damePradlo-smtp.log 2>&1 & pids+=($!)
if [ -z "${DISPLAY:-}" ]; then
    Xvfb :99 -screen 0 1080x1920x24 > /tmp/damePradlo-xvfb.log 2>&1 & pids+=($!)
    export DISPLAY=:99
fi
sleep 1
export PATH="$PWD/stubs/bin:$PATH"
mvn -B -q compile javafx:run "$@"
