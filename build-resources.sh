#!/usr/bin/env bash
# Unpacks the AARs, whose classes join the app's, and links the app's resources with theirs into the
# package Robolectric reads, with the R classes the AARs need; then makes the hosts file and the
# certificates of the ticketing service's stand-in.
# Called by the pom: build-resources.sh TARGET_DIR AAR_DIR FRAMEWORK_RES_APK
set -e
T=$1; A=$2; G=$T/generated-sources/r
mkdir -p "$T/classes"
for f in "$A"/*.aar; do
  mkdir -p "${f%.aar}"; (cd "${f%.aar}" && jar xf "$f")
  [ ! -f "${f%.aar}/classes.jar" ] || (cd "$T/classes" && jar xf "${f%.aar}/classes.jar")
done
res=$(for d in "$A"/*/res; do echo -S "$d"; done)
pkgs=$(sed -n 's/.*package="\([a-z.]*\)".*/\1/p' "$A"/*/AndroidManifest.xml | sort -u | paste -sd:)
mkdir -p "$G" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -J "$G" \
  -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets -I "$3" -F "$T/resources.apk"
# The first commit's R.java, with its numeric ids, stays the app's R.
rm "$G/com/ixmelin/caisse/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  "$T/resources.apk" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" \
  > "$T/test-classes/com/android/tools/test_config.properties"
echo '127.0.0.1 ticketing.example' > "$T/hosts"
if [ ! -f "$T/truststore.p12" ]; then
  keytool -genkeypair -keystore "$T/stub.p12" -storepass changeit -alias stub -keyalg RSA \
    -dname CN=ticketing.example -ext SAN=dns:ticketing.example -validity 3650
  keytool -exportcert -keystore "$T/stub.p12" -storepass changeit -alias stub -file "$T/stub.crt"
  keytool -importcert -noprompt -keystore "$T/truststore.p12" -storepass changeit -alias stub -file "$T/stub.crt"
fi
