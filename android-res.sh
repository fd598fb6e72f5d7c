#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, merges their classes into one jar, and runs aapt
# over the app's resources and theirs: R classes to target/generated-sources/r, the resource table to
# target/resources.ap_ (Robolectric reads it through test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
aar=target/aar gen=target/generated-sources/r
rm -rf "$aar/x" "$gen" && mkdir -p "$aar/x" "$gen" target/test-classes/com/android/tools
res=() pkgs=()
for f in "$aar"/*.aar; do
  d=$aar/x/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  # androidx 1.0.0 holds the same resources as the support library 28.0.0: only its R class is made;
  # RecyclerView 1.2 (for BaseRecyclerViewAdapterHelper 3) adds its own; the core 1.3 it needs holds the
  # support library's compat resources and more, so it stands in their place
  case $(basename "$f") in androidx.recyclerview.*|androidx.core.core-1.3*) res+=(-S "$d/res");; com.android.support.support-compat-*) ;; androidx.*) ;; *) if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi;; esac
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p target/classes
for d in "$aar"/x/*/; do if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d target/classes; fi; done
extra=$(IFS=:; echo "com.garrevan.base:com.garrevan.view:${pkgs[*]}")
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --custom-package com.garrevan.baseapp --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.garrevan.baseapp
P
