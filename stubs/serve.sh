#!/usr/bin/env bash
# Starts the stand-in download server (stubs/DownloadServer.java) on port $1, after packing the
# stand-in game (stubs/TreasureSeeker.java) into the jar that it serves.
set -e
cd "$(dirname "$0")/.."
classes=$(mktemp -d)
javac -d "$classes" stubs/TreasureSeeker.java
jar --create --file stubs/downloads/TreasureSeeker/TreasureSeeker.jar --main-class TreasureSeeker -C "$classes" .
rm -r "$classes"
exec java stubs/DownloadServer.java "$1"
