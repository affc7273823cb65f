#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar and target/aar-test, puts their classes on the
# class paths, mends the library resources that Debian's aapt 1 can't read, and makes R and
# target/resources.ap_ for the app and its libraries. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/unpacked" "$T/generated-sources/r"
mkdir -p "$T/unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  d=$T/unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case "$aar" in */aar-test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = "$T/classes" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -a "${pkg//.//}/R\\$" >/dev/null; then
    pkgs+=("$pkg")
  fi
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v3[0-9]
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
    -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item name="\1" type="dimen" format="fraction">\2<\/item>/g' {} +
  find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.lanlavex.magles
EOF
