#!/usr/bin/env bash
# Stand-in for the kiosk's restart script (restartFileLocation): logs that a restart was asked.
echo "$(date '+%F %T') restart requested" >> "${RESTART_LOG:-/tmp/damePradlo-restart.log}"
