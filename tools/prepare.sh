#!/usr/bin/env bash
# Build step (Maven, generate-sources): puts each AAR's classes on the class path, compiles the resources
# with Debian's aapt into target/resources.ap_ and the R classes, tells Robolectric where they are, and makes
# the content stand-in server's certificate (stubs/host).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt 1 does not know the <id name="x"/> tag
    { grep -rl '<id ' "$d/res" || true; } | xargs -r sed -i 's#<id \(name="[^"]*"\) */>#<item type="id" \1/>#g'
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=net.dorvidor.music
PROPS
hosts=$(awk '$1=="127.0.0.1"{printf "dns:%s,", $2}' stubs/server/hosts 2>/dev/null)
[ -f $T/stub-server.jks ] || keytool -genkeypair -keystore $T/stub-server.jks -storepass changeit -keypass changeit \
  -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext "SAN=${hosts}dns:localhost" >/dev/null 2>&1
