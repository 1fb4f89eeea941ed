#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs listed in target/aars.txt, puts their classes into target/classes,
# links the app's and the AARs' resources with Debian aapt 1 (R.java into target/generated-sources/r, the compiled
# resources into target/resources.ap_) and tells Robolectric where the manifest and resources are.
# Usage: scripts/android-res.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res=(-S src/main/res)
pkgs=()
IFS=: read -ra aars < "$T/aars.txt" || true  # one line, no newline at its end
for aar in "${aars[@]}"; do
  d=$T/aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # two aapt2 idioms that aapt 1 rejects
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# of META-INF only the Kotlin module files are wanted (Kotlin finds top-level functions such as lifecycleScope by them)
[ -d "$T/classes/META-INF" ] && find "$T/classes/META-INF" -type f ! -name '*.kotlin_module' -delete
[ -d src/main/assets ] && res+=(-A src/main/assets)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$1" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=net.beldenor
PROPS
