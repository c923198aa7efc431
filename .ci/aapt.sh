#!/bin/bash
# Run by the build: takes classes.jar, libs/*.jar, res/ and the package name out of each AAR in
# target/aar, then has aapt make R for the app and for every library package, and the resource
# table for Robolectric.
set -euo pipefail
target="$1"
cd "$target/aar"
res_args=()
packages=()
for f in *.aar; do
  d="${f%.aar}"
  mkdir -p "$d"
  (cd "$d" && jar xf "../$f" classes.jar libs AndroidManifest.xml res 2>/dev/null || true)
  # Debian's aapt reads ids only in the older <item type="id"> form.
  if [ -d "$d/res/values" ]; then sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' "$d"/res/values/*.xml; fi
  # nor android:lStar, which its framework-res.apk is too old to hold.
  if [ -d "$d/res/values" ]; then sed -i '/<attr name="android:lStar"/d' "$d"/res/values/*.xml; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$target/aar/$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && packages+=("$p")
  fi
done
cd - >/dev/null
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
