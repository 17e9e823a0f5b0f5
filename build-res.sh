#!/bin/bash
# Android resource + AAR step, run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied every AAR dependency to <build dir>/aar/.
#  1. puts each AAR's classes.jar (and libs/*.jar) into <build dir>/classes, so javac, kotlinc
#     and surefire see them (Maven never puts an AAR on a class path);
#  2. compiles src/main/res together with every AAR's res/ with aapt (v1) against Debian's
#     framework-res.apk: R.java for the app and every AAR package -> generated-sources/r;
#     the resource apk -> app-resources.ap_ (named in test_config.properties for Robolectric).
set -euo pipefail
cd "$(dirname "$0")"
OUT=${1:-target}
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$OUT/classes" "$OUT/generated-sources/r"
find "$OUT/aar" -mindepth 1 -maxdepth 1 -type d -exec rm -rf {} +   # stale extractions
res=(-S src/main/res)
pkgs=()
for aar in "$OUT"/aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  rm "$aar"   # copied afresh by every build, so an AAR of an old version never lingers
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$OUT/classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects the short form <id name="x"/> that newer AARs use
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/app-resources.ap_" \
  --extra-packages "$extra"
# the project keeps its own BuildConfig.java: aapt writes none, and no other step does
