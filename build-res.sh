#!/usr/bin/env bash
# Unpacks the support library AARs copied by the build, puts their classes on the class path
# (target/classes) and runs Debian's aapt to generate R and pack target/resources.ap_.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r
RES=()
PKGS=com.caltefen.photoeditor:com.caltefen.photoeditor_filters
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES+=(-S "$d/res")
        PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
done
rm -rf $T/classes/META-INF
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res -A src/main/assets "${RES[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$PKGS" -F $T/resources.ap_
# the first commit holds its own BuildConfig.java and Manifest.java
rm -f $T/generated-sources/r/com/caltefen/flowercollage/Manifest.java $T/generated-sources/r/com/caltefen/flowercollage/BuildConfig.java
