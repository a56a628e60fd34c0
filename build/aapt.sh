#!/usr/bin/env bash
# The Android libraries (AARs) and resources for the Maven build. Unpacks each AAR that Maven copied to
# AAR_DIR, puts its classes into CLASSES_DIR (on every class path), and compiles src/main/res together with
# every library's res/ folder with Debian's aapt against Debian's framework-res.apk: R.java for the app and
# for each library package go to R_DIR, the resource APK that Robolectric loads (see
# src/test/resources/com/android/tools/test_config.properties) to RESOURCE_APK.
# Usage: build/aapt.sh AAR_DIR CLASSES_DIR R_DIR RESOURCE_APK
set -euo pipefail
aar_dir=$1 classes_dir=$2 r_dir=$3 apk=$4
res=() packages=(com.cybemex.engage)
mkdir -p "$classes_dir" "$r_dir"
for aar in "$aar_dir"/*.aar; do
    lib=${aar%.aar}
    if [ ! -d "$lib" ] || [ "$aar" -nt "$lib" ]; then
        rm -rf "$lib"
        unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$lib" || true
        [ -f "$lib/classes.jar" ] && unzip -q -o "$lib/classes.jar" -x 'META-INF/*' -d "$classes_dir"
    fi
    [ -d "$lib/res" ] && res+=(-S "$lib/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$r_dir" -F "$apk" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
