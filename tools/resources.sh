#!/usr/bin/env bash
# Build step (run by Maven in generate-sources). Maven puts no AAR on a class path, so this
# unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes (test-only ones to target/test-classes), their res to aapt, which links them
# with src/main/res into the R sources of the libraries and the resource apk that Robolectric
# reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar/unpacked gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes target/test-classes
res=(-S src/main/res) packages=()
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -q "$aar" -d "$dir"
  case "$aar" in */test/*) classes=target/test-classes ;; *) classes=target/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt 1 does not know the <id name="x"/> shorthand
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F target/resources.ap_
# src/main/java/com/zentanex/pos/R.java is the app's R
rm "$gen/com/zentanex/pos/R.java"
