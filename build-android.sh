#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that Maven copied into
# target/aars (classes into target/classes, res for aapt), makes R with Debian's aapt, writes
# Robolectric's test_config.properties, and makes the stand-in token server's TLS key store.
# Usage: build-android.sh <target dir> <key store path>
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target=$1 keystore=$2
unpacked=$target/aar-unpacked gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res=() packages=()
while read -r aar; do
    dir=$unpacked/$(echo "${aar#"$target/aars/"}" | tr / _)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done < <(find "$target/aars" -name '*.aar' | sort)

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.ap_"
# aapt writes a Manifest.java for the declared permission; com.lorlanex.Manifest is hand-written.
find "$gen" -name Manifest.java -delete

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorlanex
PROPS

if [ ! -f "$keystore" ]; then
    keytool -genkeypair -keystore "$keystore" -storepass changeit -keypass changeit -alias token \
        -keyalg RSA -keysize 2048 -dname CN=token.vendor.example -startdate -1d -validity 36500 \
        -ext SAN=dns:token.vendor.example,dns:auth.vendor.example >/dev/null 2>&1
fi
