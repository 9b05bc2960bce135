#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved, puts their classes on the class path (by extracting them
# into the output folders) and runs Debian's aapt over the app's and the AARs' resources, writing
# R.java for every package and the resource apk that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aars
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/aapt" "$target/native"
resdirs=()
packages=org.ixvatec.violinpracticepartner
unpack() { # aar, folder for its classes
  local aar=$1 out=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$work/$name
  [ -d "$dir" ] && return 0
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" 
  done
  if [ "$out" = "$target/classes" ] && [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    resdirs+=(-S "$dir/res")
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
}
IFS=: read -r -a runtime < "$target/aars-runtime.txt" || true
IFS=: read -r -a tests < "$target/aars-test.txt" || true
for aar in "${runtime[@]}"; do [ -n "$aar" ] && unpack "$aar" "$target/classes"; done
for aar in "${tests[@]}"; do [ -n "$aar" ] && unpack "$aar" "$target/test-classes"; done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${resdirs[@]}" \
  -A "$base/src/main/assets" -J "$target/generated-sources/aapt" --extra-packages "$packages" \
  --output-text-symbols "$target/aapt" -F "$target/aapt/resources.apk"
