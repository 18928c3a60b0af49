#!/bin/bash
# Build steps Maven has no plugin for: puts the AARs' classes on the class path (target/classes, as an
# APK's dex would hold them), makes R and the resource package with Debian's aapt2, and compiles the
# JNI library `program` for this machine with gcc.
# Usage: android.sh <target dir> <java home>
set -e
target=$1; jdk=$2; root=$(cd "$(dirname "$0")/.." && pwd)
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r" "$target/native"

links=(); packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar); dir="$target/aar-res/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
        # framework-res.apk (API 29) has no android:attr/lStar
        [ -f "$dir/res/values/values.xml" ] && sed -i '/<attr name="android:lStar"\/>/d' "$dir/res/values/values.xml"
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then "$aapt2" compile --dir "$dir/res" -o "$dir/res.zip"; fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -q -n "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true; }
    done
    if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
    # media and appcompat define a few same names: media's archive is the base, the rest overlay it
    if [ -f "$dir/res.zip" ]; then
        if [[ $name == media-* ]]; then links=("$dir/res.zip" "${links[@]}"); else links+=(-R "$dir/res.zip"); fi
    fi
done

rm -f "$target/app-res.zip"
"$aapt2" compile --dir "$root/src/main/res" -o "$target/app-res.zip"
extra=$(IFS=:; echo "${packages[*]}")
"$aapt2" link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay \
    "${links[@]}" -R "$target/app-res.zip" --java "$target/generated-sources/r" \
    -A "$root/src/main/assets" --extra-packages "$extra" -o "$target/resources.ap_"

gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/libprogram.so" "$root/src/main/cpp/program.c"
