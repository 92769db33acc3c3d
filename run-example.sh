#!/usr/bin/env bash
# Starts the stand-in servers and runs one example script through the Cordova host under
# Robolectric (example/ai/alo/example/ExampleRunner.kt), printing each script line, every
# PluginResult and what the device does (tones, playbacks, mic and speakers, overlay). The code's
# own log goes to target/example.log.
# Usage: ./run-example.sh examples/talk.txt   (after the README's build: mvn -B test)
set -euo pipefail
[ -f "${1:-}" ] || { echo "usage: $0 examples/<script>.txt" >&2; exit 2; }
script="$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"
cd "$(dirname "$0")"
mkdir -p target
mvn -B -q -o -Dstyle.color=never test -Dtest=ExampleRunner -Dsurefire.failIfNoSpecifiedTests=false \
    -Dexample.script="$script" 2>&1 | tee target/example.log | sed -u -n -e 's/^\[example\] //p' -e '/^\[ERROR\]/p' \
    || { echo "Run failed; the full log is in target/example.log" >&2; exit 1; }
