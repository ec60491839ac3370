#!/bin/bash
# Android build step for Maven (pom.xml runs it in generate-sources; needs Debian's aapt, android-framework-res, unzip).
# target/aars.txt lists every AAR the build depends on (written just before by maven-dependency-plugin).
#  1. unpacks each AAR and puts its classes.jar (and libs/*.jar) into target/classes: Maven puts no AAR on a class path;
#  2. rewrites the aapt2-era resource syntax that aapt v1 (Android 10) rejects;
#  3. links app + library resources with aapt against the API-29 framework: final-id R.java for the app and for every
#     library package whose code uses R (AAR classes.jar holds no R), and the binary resource apk target/resources.ap_;
#  4. writes com/android/tools/test_config.properties so that Robolectric loads that apk.
set -euo pipefail
APP_PACKAGE=com.db.rastreioshare  # the package of the app's manifest
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "android-res.sh: apt-get install aapt android-framework-res" >&2; exit 1; }
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
IFS=: read -ra AARS < "$T/aars.txt" || true  # one line, no newline at its end
S=(); P=(); i=0
for f in "${AARS[@]}"; do
  i=$((i + 1)); d=$T/aar/$i-$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -q -o "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    rm -rf "$d"/res/*-v3[0-9]*   # API 30+ qualifiers: their @android: refs are not in the API-29 framework
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id (name="[^"]*")#<item type="id" \1#g; s#</id>#</item>#g' \
      -e 's#<dimen (name="[^"]*")>([^<]*%)</dimen>#<item \1 type="dimen" format="fraction">\2</item>#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g; s#<attr (name="android:[^"]*") format="[^"]*"#<attr \1#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    S+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -I $FRAMEWORK \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
