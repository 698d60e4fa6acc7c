#!/usr/bin/env bash
# Builds the C stand-ins of stubs/native into target/native and writes Robolectric's test_config.properties.
# Called by maven-antrun-plugin (phase process-test-classes) with the build directory and java.home.
set -euo pipefail
shopt -s nullglob
T=$1; J=$2
B=$(cd "$T/.." && pwd)
mkdir -p "$T/native" "$T/test-classes/com/android/tools"
# lib<name>.so is built from stubs/native/<name>.c and every stubs/native/<name>.<part>.c beside it
for c in "$B"/stubs/native/*.c; do
  n=$(basename "$c" .c)
  case "$n" in *.*) continue;; esac
  srcs=("$c"); for p in "$B"/stubs/native/"$n".*.c; do [ -f "$p" ] && srcs+=("$p"); done
  gcc -shared -fPIC -O1 -I"$J/include" -I"$J/include/linux" -o "$T/native/lib$n.so" "${srcs[@]}" $(cat "$B/stubs/native/$n.libs" 2>/dev/null || true)
done
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=io.nortevo.arlinux
P
