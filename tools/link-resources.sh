#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies left in target/aars: their classes go into target/classes
# (javac and surefire both read it), and Debian's aapt links the app's and every AAR's resources
# into R (target/generated-sources/r) and target/resources.ap_, which Robolectric loads. The AARs
# only the tests use (target/test-aars) go into target/test-aar-classes, which surefire adds.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/classes target/test-aar-classes target/generated-sources/r
for aar in target/test-aars/*.aar; do
  if [ ! -f "target/aars/$(basename "$aar")" ]; then
    unzip -qo "$aar" classes.jar -d target/test-aar && unzip -qo target/test-aar/classes.jar -d target/test-aar-classes
  fi
done
res=(-S src/main/res)
pkgs=()
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
