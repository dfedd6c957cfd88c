#!/bin/sh
# The app's start (README): the stand-in live updates server (stubs/live-updates) on the address that
# capacitor.config.json's RbiLiveUpdates url names, beside MainActivity launched under Robolectric.
cd "$(dirname "$0")/.." || exit 1
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/live-updates >/dev/null 2>&1 &
trap 'kill $!' EXIT
mvn -q test -Dtest=Launch
