#!/usr/bin/env bash
# The Android part of the build, called by pom.xml in generate-sources.
#   aapt.sh unpack <build dir>                     unpacks each AAR into <build dir>/aar-x/<name>
#   aapt.sh package <build dir> <framework-res.apk> compiles the app's manifest and resources, with
#       those of the AARs, into R classes and the resources package that Robolectric reads
set -euo pipefail
mode=$1
out=$(mkdir -p "$2" && cd "$2" && pwd)
cd "$(dirname "$0")/.."

if [ "$mode" = unpack ]; then
    for kind in aar aar-test; do
        for aar in "$out/$kind"/*/*.aar; do
            dir="$out/$kind-x/$(basename "$aar" .aar)"
            rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        done
    done
    # aapt v1 takes no short <id name=".."/> form
    find "$out/aar-x" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    exit 0
fi

framework=$3
res_args=(-S src/main/res)
packages=()
for dir in "$out"/aar-x/*/; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)

mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" \
    "${res_args[@]}" "${asset_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

# Robolectric finds the app's manifest and resources through this file on the test class path.
config="$out/test-classes/com/android/tools/test_config.properties"
mkdir -p "$(dirname "$config")"
cat > "$config" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.cyvaria.myhouse1
CONFIG
