#!/usr/bin/env bash
# Stand-in for the download server: lays out target/downloads with versions.txt, MainPlugin.jar (stubs/StubPlugin.java),
# Dependent.jar (a small jar standing in for the common library) and Project.jar (target/Project.jar),
# and serves it on 127.0.0.1. A versions.txt already there is kept, so Main-Version can be changed by hand.
# Usage, after mvn package: stubs/server.sh PORT
set -e
cd "$(dirname "$0")/.."
dir=target/downloads
mkdir -p "$dir/classes"
javac -cp target/classes -d "$dir/classes" stubs/StubPlugin.java
echo "Plugin-Implementation: StubPlugin" > "$dir/manifest"
jar cfm "$dir/MainPlugin.jar" "$dir/manifest" -C "$dir/classes" StubPlugin.class
jar cf "$dir/Dependent.jar" -C "$dir" manifest
[ -f "$dir/versions.txt" ] || echo "Main-Version; 1.0" > "$dir/versions.txt"
cp target/Project.jar "$dir/Project.jar"
exec python3 -m http.server "$1" --bind 127.0.0.1 --directory "$dir"
