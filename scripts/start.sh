#!/usr/bin/env bash
# Starts the app the way Android does, under Robolectric as its host: first the station stand-in
# (stubs/StationStub.java) on localhost:8000, then every launcher screen (StartApp). The
# screenshots land in target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
java stubs/StationStub.java 8000 &
stub=$!
trap 'kill $stub' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/8000) 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=StartApp
ls target/screens
