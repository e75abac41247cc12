#!/usr/bin/env bash
# Puts the AARs' classes on the class path and runs Debian's aapt: R for the app and every library
# package, and target/resources.ap_ (manifest, resources, assets) for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
gen="$1"
src=../src/main
target=target
rm -rf "$target/aar-unpacked" "$gen"
mkdir -p "$target/aar-unpacked" "$target/classes" "$gen"
res_args=(-S "$src/res")
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$target/classes/META-INF"
assets="$target/assets"
rm -rf "$assets"
mkdir -p "$assets"
[ -d "$src/assets" ] && cp -r "$src/assets/." "$assets/"
# The stand-in accelerator goes to every <abi>/accelerator_client path that files.json lists.
for path in $(grep -o '"[^"]*accelerator_client"' "$src/assets/files.json" | tr -d '"'); do
    mkdir -p "$assets/$(dirname "$path")"
    cp ../stubs/accelerator/accelerator_client "$assets/$path"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" -A "$assets" \
    -J "$gen" -F "$target/resources.ap_" ${extra:+--extra-packages "$extra"}
