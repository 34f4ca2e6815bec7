#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to TARGET/aars: their classes go into
# TARGET/classes, their resources are linked with the app's by Debian's aapt, which writes R
# sources to TARGET/generated-sources/r and the resource package TARGET/res/resources.ap_.
# Usage: android-resources.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/res"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt (Android 10) does not read three forms that newer AARs use.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
            s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
            s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
            s/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;
            s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
        ' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/res/resources.ap_"
