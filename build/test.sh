#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric against the stand-in server (stubs/), installing
# what is missing first. Arguments go to Maven: -Dtest=MainActivityTest runs the start alone.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip
fi
[ -d stubs/node_modules ] || (cd stubs && npm ci --no-audit --no-fund)
node stubs/server.js > stubs/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null && break; sleep 0.2; done
kill -0 $server 2>/dev/null || { cat stubs/server.log; exit 1; }
mvn -B -ntp test "$@"
