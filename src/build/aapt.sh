#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AAR libraries that Maven copied to target/aars, puts their classes
# in target/classes, links the app's and the libraries' resources with Debian's aapt2 (R classes of the libraries to
# target/generated-sources/r, the resource table to target/resources.ap_) and writes Robolectric's
# test_config.properties. aapt2 keeps the ids pinned in values/public.xml (aapt would want attr as the first type).
set -euo pipefail
cd "$(dirname "$0")/../.."
root=$(pwd)
t=$root/target
gen=$t/generated-sources/r
rm -rf "$t/aar" "$t/flat" "$gen"
mkdir -p "$t/aar" "$t/flat" "$gen" "$t/classes" "$t/test-classes/com/android/tools"
overlays=()
pkgs=()
for a in "$t"/aars/*.aar; do
  [ -e "$a" ] || continue
  name=$(basename "$a" .aar)
  d=$t/aar/$name
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$t/flat/$name.zip"
    overlays+=(-R "$t/flat/$name.zip")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# the libraries are overlays in turn; the app's own resources come last and win
aapt2 link -o "$t/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" -R "$t/flat/app.zip" "${assets[@]}" \
  --java "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# the project's own R.java files are its R classes
rm -f "$gen/cc/dordenix/chirp/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=cc.dordenix.chirp
PROPS
