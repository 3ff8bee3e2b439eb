#!/bin/bash
# Puts the AARs that maven-dependency-plugin copied to target/aar to use: their classes go into
# target/classes, their res/ into one aapt run that makes R (app and libraries) and the resource
# APK that Robolectric loads (target/app.ap_).
set -euo pipefail
cd "$(dirname "$0")"
unpacked=target/aar-unpacked
rm -rf "$unpacked" target/generated-sources/r
mkdir -p "$unpacked" target/classes target/generated-sources/r
res_dirs=()
packages=()
for aar in target/aar/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=...> nor a format on an android: attribute in a styleable,
        # and wants @+id where a library's layout names an id first.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/(<attr[^>]*name="android:[^"]*")[^>]*format="[^"]*"/\1/g' \
            -e 's/(<attr[^>]*)format="[^"]*"([^>]*name="android:[^"]*")/\1\2/g' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res_dirs+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        # R only for the packages whose classes read their own R
        if unzip -p "$dir/classes.jar" | grep -ac "${package//.//}/R\\$" > /dev/null; then
            packages+=("$package")
        fi
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_dirs[@]}" \
    -J target/generated-sources/r -F target/app.ap_ --extra-packages "$extra"
