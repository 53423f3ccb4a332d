#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AAR libraries' classes on the class path, then has Debian's
# aapt make R for the app and for each library with resources, and the resource APK that Robolectric reads.
# Arguments: AAR folder (main/ and test/ inside), classes folder, test classes folder, R sources folder, APK.
set -euo pipefail
aars=$1 classes=$2 test_classes=$3 r_sources=$4 apk=$5
for aar in "$aars"/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    # aapt reads ids declared as <item type="id">, not as <id>.
    [ ! -d "$dir/res/values" ] || sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/*.xml
    case $aar in "$aars"/test/*) out=$test_classes ;; *) out=$classes ;; esac
    mkdir -p "$out"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ ! -f "$jar" ] || (cd "$out" && jar xf "$jar")
    done
done
res=(-S src/main/res) packages=()
for dir in "$aars"/main/*/; do
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p "$r_sources"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -m -I /usr/share/android-framework-res/framework-res.apk -J "$r_sources" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$apk"
