#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): unpacks the support library's AARs, puts their
# classes.jar into the build, and has Debian's aapt make R.java (for the app and each library
# package) and the resource package that Robolectric reads at run time.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
libs=()
pkgs=""
for aar in target/aar-files/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "../../../$aar")
    fi
    [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "../../$dir/classes.jar")
    if [ -d "$dir/res" ]; then
        libs+=(-S "$dir/res")
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
mkdir -p target/generated-sources/r src/main/assets
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" \
    -J target/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${libs[@]}" -A src/main/assets -I "$framework" -F target/resources.ap_
