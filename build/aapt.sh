#!/bin/bash
# Unpacks the support library's AARs (Maven puts no AAR on a class path), then makes R for the
# app and for each library package, and the resource apk that Robolectric reads, with Debian's aapt.
# Usage: aapt.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -f "$target/aar-classes.stamp" ] || [ -n "$(find "$target/aar-files" -newer "$target/aar-classes.stamp")" ]; then
    rm -rf "$target/aar" "$target/aar-classes"
    mkdir -p "$target/aar" "$target/aar-classes"
    for f in "$target"/aar-files/*.aar; do
        d="$target/aar/$(basename "$f" .aar)"
        mkdir -p "$d"
        (cd "$d" && jar xf "$f")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then (cd "$target/aar-classes" && jar xf "$j"); fi
        done
    done
    rm -rf "$target/aar-classes/META-INF"
    touch "$target/aar-classes.stamp"
fi

args=(-S "$base/src/main/res")
# Layouts that only the tests inflate
if [ -d "$base/src/test/res" ]; then
    args+=(-S "$base/src/test/res")
fi
packages=()
for d in "$target"/aar/*/; do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        args+=(-S "$d/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
if [ -d "$base/src/main/assets" ]; then
    args+=(-A "$base/src/main/assets")
fi

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

# Robolectric finds the manifest, resources and assets through this file on the test class path.
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
{
    echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
    echo "android_resource_apk=$target/resources.ap_"
    echo "android_merged_assets=$base/src/main/assets"
    echo "android_custom_package=com.mivorio.dev381207.app648057"
} > "$config/test_config.properties"
