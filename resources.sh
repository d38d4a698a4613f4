#!/bin/bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so unzip the
# support-library AARs, put their classes.jar on the main (or test) class path, and let Debian's
# aapt write R for the app and for each library package, and the resource package Robolectric loads.
set -e
cd "$(dirname "$0")/target"
for a in aar-files/main/*.aar aar-files/test/*.aar; do
    case $a in aar-files/test/*) [ -e "aar-files/main/$(basename "$a")" ] && continue ;; esac
    d=aars/$(basename "$a" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    case $a in aar-files/test/*) out=test-classes ;; *) out=classes ;; esac
    mkdir -p $out
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out; fi
done
res=""; pkgs=""
for d in aars/com.android.support.* aars/android.arch.*; do
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F quranmp3.ap_ -J generated-sources/r --extra-packages "${pkgs#:}"
