#!/usr/bin/env bash
# Run by Maven (generate-sources, pom.xml): puts every AAR's classes into target/classes, then links
# the app's, Capacitor's and the AARs' res and assets with Debian's aapt into target/resources.ap_
# (read by Robolectric) and writes the libraries' R classes. The committed iq.amazoni.app.R and
# androidx.viewpager.R stay; res/values/public.xml keeps the app's ids.
# Usage: build-android.sh CAPACITOR_SRC_MAIN FRAMEWORK_RES_APK
set -euo pipefail
cap=$1 framework=$2
rm -rf target/aar target/generated-sources/r
mkdir -p target/classes target/generated-sources/r
res=() pkgs=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither <id> in values nor the API 31 attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/"android:lStar"/"android_lStar" format="float"/g' {} +
        res+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ] && [ "$pkg" != androidx.viewpager ]; then pkgs+=("$pkg"); fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res -S "$cap/res" "${res[@]}" -A src/main/assets -A "$cap/assets" \
    -F target/resources.ap_ -m -J target/generated-sources/r --non-constant-id \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
