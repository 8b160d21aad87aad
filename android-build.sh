#!/usr/bin/env bash
# Unpacks the AAR and apklib libraries Maven copied into target/ (test AARs into target/test-aar-classes),
# and makes R and resources.ap_ with aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-aar-classes $t/generated-sources/r $t/generated-sources/apklib
res=() pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -d $t/classes || [ $? -eq 11 ]; }
    done
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for lib in $t/aars/*.apklib; do
  d=$t/aar/$(basename "$lib" .apklib)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$lib" -d "$d"
    cp -r "$d"/src/* $t/generated-sources/apklib/
    sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
      $t/generated-sources/apklib/com/viewpagerindicator/IcsLinearLayout.java
  fi
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in $t/test-aars/*.aar; do
  d=$t/test-aar/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/test-aar-classes || [ $? -eq 11 ]
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v "^io.utk.creator.texturepack$" | sort -u | paste -sd:):com.uservoice.uservoicesdk
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --custom-package io.utk.creator.texturepack -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$extra"
