#!/usr/bin/env bash
# Builds one resource APK per app with Debian's aapt, for Robolectric to read.
# Debian's framework-res predates API 31, so the copy given to aapt drops android:dataExtractionRules;
# the manifests themselves keep it.
set -euo pipefail
framework=$1; out=$2; base=$(cd "$(dirname "$0")/../.." && pwd)
for app in tv mobile; do
  src=$base/src/main/AndroidManifest.xml; rename=()
  [ "$app" = mobile ] && src=$base/src/mobile/AndroidManifest.xml && rename=(--rename-manifest-package com.valrovia.mobile)
  mkdir -p "$out/aapt/$app"
  sed '/android:dataExtractionRules/d' "$src" > "$out/aapt/$app/AndroidManifest.xml"
  aapt package -f -M "$out/aapt/$app/AndroidManifest.xml" -S "$base/src/main/res" -I "$framework" \
    "${rename[@]}" -F "$out/$app-resources.apk"
  # What Robolectric reads for this app's tests: its manifest (the mobile one as its build merges it,
  # under the app's package) and its resource APK.
  mkdir -p "$out/robolectric/$app/com/android/tools"
  manifest=$src
  if [ "$app" = mobile ]; then
    manifest=$out/robolectric/mobile/AndroidManifest.xml
    sed 's/package="com.valrovia.tv"/package="com.valrovia.mobile"/' "$src" > "$manifest"
  fi
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$manifest" "$out/$app-resources.apk" \
    > "$out/robolectric/$app/com/android/tools/test_config.properties"
done
