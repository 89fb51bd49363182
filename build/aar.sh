#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AAR dependencies (Maven puts none on a class path),
# links the app's resources with theirs through Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
T=target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
list() { tr ':' '\n' < "$1"; echo; }
main=$(list "$T/aars-main.txt")
res=(-S src/main/res); pkgs=()
for aar in $(list "$T/aars-test.txt"); do
  [ -n "$aar" ] || continue
  d="$T/aar/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    # aapt v1 rejects some aapt2-only syntax: rewrite the unpacked copies.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      find "$d/res" -path '*values*' -name '*.xml' -exec perl -pi -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr $1#g; s#<attr (name="android:[^"]+") format="[^"]*"#<attr $1#g' {} +
      find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    fi
  fi
  out="$T/test-classes"
  if grep -qxF "$aar" <<< "$main"; then
    out="$T/classes"
    if [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  fi
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
done
# Debian's framework-res (API 29) predates android:dataExtractionRules (API 31): aapt links a copy
# without it, and Robolectric reads the manifest itself.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R.java lives in src and keeps its ids.
rm -f "$T/generated-sources/r/com/pribevex/todrive/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pribevex.todrive
P
