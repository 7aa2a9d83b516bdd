#!/bin/bash
# Unpacks the support-library aars (classes into target/classes, test-only ones into
# target/aar-test-classes), runs aapt for R.java and the resource APK, and writes Robolectric's
# test_config.properties. Run by Maven in generate-sources.
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=() PKGS=com.dalrira.android.res
for a in "$T"/aar/test/*.aar; do
    n=$(basename "$a" .aar) d="$T/aar/x/$n" out="$T/aar-test-classes"
    [ -f "$T/aar/main/$n.aar" ] && out="$T/classes"
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
    if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then
        RES+=(-S "$d/res")
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$PKGS" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dalrira.android.soundrecorder
EOT
