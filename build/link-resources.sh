#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aar-files,
# puts their classes where the compilers and the tests find them, links the app's resources with the
# libraries' through Debian's aapt (against framework-res.apk, Android 10), generates R, and tells
# Robolectric where the linked resources, the manifest and the assets are.
set -euo pipefail
base=$1 target=$2 packages=$3
framework=/usr/share/android-framework-res/framework-res.apk
cd "$target"
for f in aar-files/*.aar; do
    d=aars/$(basename "$f" .aar)
    [ -d "$d" ] && continue
    mkdir -p "$d" && (cd "$d" && jar xf "../../$f")
    # aapt 1 predates some forms that aapt2 accepts: <id> tags, formats on android: attributes and
    # forward @id references in layouts.
    [ -d "$d/res" ] || continue
    sed -i -E 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' \
        "$d"/res/values*/*.xml 2>/dev/null || true
    sed -i 's/"@id\//"@+id\//g' "$d"/res/layout*/*.xml 2>/dev/null || true
done
# core-splashscreen's API 31 folders don't link against Android 10.
rm -rf aars/core-splashscreen-*/res/*-v31
mkdir -p classes
for jar in aars/*/classes.jar aars/*/libs/*.jar; do
    (cd classes && jar xf "../$jar")
done
# aapt 1 has no navigation resource type: the graphs are linked as xml resources, and R.navigation
# names the same ids.
rm -rf app-res && cp -r "$base/src/main/res" app-res
navigation=$(cd app-res/navigation 2>/dev/null && ls *.xml | sed 's/\.xml$//' || true)
[ -d app-res/navigation ] && mkdir -p app-res/xml && mv app-res/navigation/*.xml app-res/xml/ && rmdir app-res/navigation
res=(-S app-res)
for d in aars/*/res; do res+=(-S "$d"); done
mkdir -p generated-sources/r "$base/src/main/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$base/src/main/assets" \
    -I "$framework" -J generated-sources/r -F resources.ap_ \
    --custom-package com.jalbevex.listeningdevice --extra-packages "$packages"
r=generated-sources/r/com/jalbevex/listeningdevice/R.java
fields=$(for n in $navigation; do printf 'public static final int %s = xml.%s; ' "$n" "$n"; done)
sed -i "0,/^public final class R {/s//public final class R {\n    public static final class navigation { $fields}/" "$r"
mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.jalbevex.listeningdevice
PROPS
