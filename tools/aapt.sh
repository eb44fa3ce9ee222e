#!/bin/sh
# Runs in generate-sources (exec-maven-plugin). Expects the AARs that maven-dependency-plugin
# copied into target/aar/*.aar.
# 1. unpacks them and puts their classes (classes.jar, libs/*.jar) into target/classes or
#    target/test-classes
# 2. runs Debian aapt: R.java for the app, its extra packages and every AAR package; res APK
# 3. writes com/android/tools/test_config.properties for Robolectric
# 4. makes the stub server's self-signed certificate (target/stub.p12) once
set -eu
BASE=$1; TARGET=$2; APP_PKG=$3; EXTRA_APP_PKGS=${4:-}
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$TARGET/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN" "$TARGET/classes" "$TARGET/test-classes"

for a in "$TARGET"/aar/*.aar "$TARGET"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"
  # AGP-merged values.xml uses two forms aapt1 rejects: <id name=../> and
  # <attr format=".." name="android:.."/> inside declare-styleable
  for v in "${a%.aar}"/res/values*/*.xml; do
    [ -f "$v" ] && sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' "$v"
  done
done
set -- -S "$BASE/src/main/res"
PKGS=$EXTRA_APP_PKGS
for d in "$TARGET"/aar/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$TARGET/classes"; fi
  done
  rm -rf "$TARGET/classes/META-INF" "$TARGET/classes/module-info.class"
  [ -d "$d/res" ] && set -- "$@" -S "$d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && PKGS="${PKGS:+$PKGS:}$p"
done
for d in "$TARGET"/aar-test/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$TARGET/test-classes"; fi
  done
  rm -rf "$TARGET/test-classes/META-INF" "$TARGET/test-classes/module-info.class"
done

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "$@" \
  -J "$GEN" --custom-package "$APP_PKG" ${PKGS:+--extra-packages "$PKGS"} \
  -F "$TARGET/resources.ap_"

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PKG
PROPS

[ -f "$TARGET/stub.p12" ] || keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 \
  -alias stub -dname CN=stub -storetype PKCS12 -keystore "$TARGET/stub.p12" \
  -storepass changeit -keypass changeit \
  -ext SAN=dns:finance.yahoo.com,dns:query1.finance.yahoo.com,dns:query2.finance.yahoo.com,dns:finance.mobile.yahoo.com,dns:www.google.com
