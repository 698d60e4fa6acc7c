#!/usr/bin/env bash
# Unpacks the AndroidX AARs onto the class path and runs Debian's aapt over the app's and the AARs' resources
# (and the app's assets, made here by default-zip.py, which Robolectric's AssetManager then reads from the resource apk).
# Called by maven-antrun-plugin (phase initialize) with the build directory as $1.
set -euo pipefail
T=$1
B=$(cd "$T/.." && pwd)
rm -rf "$T/kt-src"
mkdir -p "$T/aar"
if [ ! -f "$T/aar/.done" ]; then
  rm -rf "$T/aar-classes"; mkdir -p "$T/aar-classes"
  find "$T/aar-files" -name '*.aar' | sort | while read -r f; do
    d="$T/aar/$(basename "$f" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d "$T/aar-classes" -x 'META-INF/*' || [ $? -eq 11 ]   # 11: an empty jar
      unzip -qo "$j" 'META-INF/*.kotlin_module' -d "$T/aar-classes" 2>/dev/null || true   # Kotlin top-level functions
    done
    if [ -d "$d/res/values" ]; then
      # aapt v1 reads neither the aapt2 shorthand <id name=".."/> nor android:lStar (Android 12)
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"/>|<attr name="_android_lStar_missing" format="float"/>|g' {} +
    fi
  done
  touch "$T/aar/.done"
fi
# Every build starts from the AARs' classes alone, so no class of a file that left the build stays behind.
rm -rf "$T/classes"; cp -al "$T/aar-classes" "$T/classes"
res=(); pkgs=(top.drararen.blackbox)
for d in "$T"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
gen="$T/generated-sources/aapt"
rm -rf "$gen"; mkdir -p "$gen"
mkdir -p "$T/assets"; /usr/bin/python3 "$B/build/default-zip.py" "$T/assets/default.zip"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --custom-package io.nortevo.arlinux.aaptr \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
find "$gen" -name R.java -exec sed -i 's/_android_lStar_missing/_android_lStar/g' {} +
# The project's binder interfaces (src/main/aidl) and the stand-ins' (stubs/aidl) with Debian's aidl, into the same
# generated-source root
find "$B/src/main/aidl" "$B/stubs/aidl" -name 'I*.aidl' | sort | while read -r f; do
  aidl --lang=java -p "$B/src/main/aidl/framework.aidl" -I "$B/src/main/aidl" -I "$B/stubs/aidl" -o "$gen" "$f"
done
