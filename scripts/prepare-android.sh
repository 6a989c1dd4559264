#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks the AARs that dependency:copy-dependencies put in
# target/aar (test scope: target/aar-test), puts their classes on the class path and makes R with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target res=() pkgs=
for scope in aar:classes aar-test:test-classes; do
  src=${scope%%:*} out=$t/${scope##*:}
  mkdir -p "$out"
  for a in "$t/$src"/*.aar; do
    [ -e "$a" ] || continue
    d=$t/unpacked/$(basename "$a" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qq -o "$j" -d "$out" -x 'META-INF/*.kotlin_module' || [ $? -eq 11 ]; fi
    done
    [ "$src" = aar ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1):
  done
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.dalvirel.tvgamescast \
  --extra-packages "${pkgs}android.support.v7.mediarouter" -J $t/generated-sources/r -F $t/app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dalvirel.tvgamescast\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
