#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path and links all resources with Debian's aapt,
# which writes R.java and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t="$PWD/target"
rm -rf "$t/aar/x" "$t/generated-sources/r" "$t/test-aar-classes" "$t/test-config"
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-aar-classes" "$t/test-config/com/android/tools"
res=() packages=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  d="$t/aar/x/$name"
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  # AARs of the app itself go into target/classes, the ones only the tests bring beside them.
  if [ -f "$t/aar/main/$name.aar" ]; then dest="$t/classes"; else dest="$t/test-aar-classes"; fi
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
  done
  if [ "$dest" = "$t/classes" ] && [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
cat > "$t/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.quasarel.networkscanner
EOF
