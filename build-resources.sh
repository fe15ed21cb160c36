#!/usr/bin/env bash
# Android build steps that Maven lacks: unpacks the AARs onto the class path, builds R and the
# resource package with Debian's aapt, and writes the config that Robolectric reads.
# Usage: build-resources.sh TARGET_DIR FRAMEWORK_RES_APK (called by the pom in generate-sources).
set -euo pipefail
target=$1
framework=$2
rm -rf "$target/aars" "$target/assets"
mkdir -p "$target/aars" "$target/assets" "$target/classes" "$target/generated-sources/r" \
    "$target/test-classes/com/android/tools" "$target/test-classes/com/dropbox/core"

res=()
for kind in aar-files test-aar-files; do
    dest=classes
    [ "$kind" = test-aar-files ] && dest=test-classes
    for aar in "$target/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        out="$target/aars/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$out"
        # support-v4's classes.jar is empty: unzip then exits 11, "nothing to extract".
        if [ -f "$out/classes.jar" ]; then unzip -qo "$out/classes.jar" -d "$target/$dest" -x 'META-INF/*' || [ $? = 11 ]; fi
        if [ "$kind" = aar-files ] && [ -d "$out/res" ]; then res+=(-S "$out/res"); fi
    done
done

# The app's assets first, then the libraries' (pdfbox-android's fonts); the first copy wins.
cp -r src/main/assets/. "$target/assets/"
for assets in "$target"/aars/*/assets; do
    [ -d "$assets" ] && cp -rn "$assets/." "$target/assets/"
done

aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:com.melnykov.fab:com.evernote.androidsdk \
    -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res[@]}" \
    -A "$target/assets" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.dorroza.sync_android
CONFIG

# The cloud servers' host names resolve to this machine, where stubs/host/.../CloudServer listens.
echo "127.0.0.1 localhost $(hostname) api.dropboxapi.com content.dropboxapi.com www.onenote.com" > "$target/hosts"
store="$target/test-classes/local-server.p12"
if [ ! -f "$store" ]; then
    keytool -genkeypair -alias local -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,dns:api.dropboxapi.com,dns:content.dropboxapi.com,dns:www.onenote.com \
        -keystore "$store" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
    keytool -exportcert -alias local -keystore "$store" -storepass changeit -file "$target/local.der"
    # The Dropbox SDK trusts only the list in this resource: a u16 length and a DER certificate, then 0.
    size=$(stat -c %s "$target/local.der")
    { printf "\\x$(printf %02x $((size >> 8)))\\x$(printf %02x $((size & 255)))"; cat "$target/local.der"; printf '\x00\x00'; } \
        > "$target/test-classes/com/dropbox/core/trusted-certs.raw"
fi
