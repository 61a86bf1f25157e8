#!/bin/bash
# Run by Maven in generate-sources, right after dependency:copy-dependencies has copied every
# AAR (all scopes, transitive) to target/aar/. Makes:
#   target/classes/**                    contents of each AAR's classes.jar and libs/*.jar (javac + surefire see them)
#   target/generated-sources/r/**/R.java R of the app package, of every AAR's package, and of com.karumi.dexter
#   target/resources.apk                 compiled manifest + merged res + assets (Robolectric reads it)
set -euo pipefail
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
res=(-S src/main/res -S stubs/res)        # app first: with --auto-add-overlay the first -S wins
assets=()
[ -d src/main/assets ] && assets+=(-A src/main/assets)
pkgs=()
for aar in target/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && assets+=(-A "$d/assets")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d target/classes
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I $FW \
  -J target/generated-sources/r \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -F target/resources.apk
