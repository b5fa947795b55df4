#!/usr/bin/env bash
# Android glue for the Maven build, run in `initialize` by maven-antrun-plugin:
# unpacks the AARs onto the class paths, links the resources with Debian's aapt into
# target/resources.ap_ and the R classes, and writes Robolectric's test_config.properties.
# Usage: build/android.sh <android-all jar>
set -euo pipefail
android_all=$1
T=target
work=$T/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$T/generated-sources/r"
mkdir -p "$work/aar" "$work/res" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

# 1. AARs: classes.jar and libs/*.jar go to target/classes (test-only ones to target/test-classes).
unpack() {  # aar, class dir
  local name dir
  name=$(basename "$1" .aar); dir="$work/aar/$name"
  mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  # Library resources, with aapt2's <id name="x"/> written as aapt's <item type="id" name="x"/>.
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f)" ]; then
    cp -r "$dir/res" "$work/res/$name"
    find "$work/res/$name" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >> "$work/packages"
  fi
}
touch "$work/packages"
for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/all/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/classes/module-info.class" "$T/test-classes/module-info.class"

# 2. framework-res.apk is API 29: a small package `android` declares the newer public attrs
#    (android:lStar and others) with their real ids from android-all.
extra=$work/extra
mkdir -p "$extra/res/values" "$extra/classes"
unzip -qo "$android_all" 'android/R$attr.class' -d "$extra/classes"
aapt dump resources "$framework" | sed -n 's#.* android:^\{0,1\}attr[a-z-]*/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$extra/known"
javap -constants -cp "$extra/classes" 'android.R$attr' \
  | sed -n 's/.*static final int \([A-Za-z0-9_]*\) = \([0-9]*\);.*/\1 \2/p' \
  | sort -u -k1,1 | while read -r name id; do grep -qx "$name" "$extra/known" || echo "$name $id"; done > "$extra/missing"
{
  echo '<resources>'
  while read -r name id; do echo "  <attr name=\"$name\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"; done < "$extra/missing"
  while read -r name id; do printf '  <public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$id"; done < "$extra/missing"
  echo '</resources>'
} > "$extra/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$extra/AndroidManifest.xml"
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -I "$framework" -F "$extra/extra.apk" 2>"$extra/log" \
  || { cat "$extra/log"; exit 1; }

# 3. Link the app's resources with the libraries'; R classes go to generated-sources/r.
libs=()
for dir in "$work"/res/*/; do libs+=(-S "$dir"); done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" -I "$extra/extra.apk" \
  -S src/main/res "${libs[@]}" -J "$T/generated-sources/r" --output-text-symbols "$work" \
  --extra-packages "$(sort -u "$work/packages" | grep -vx 'cn.sylatro.app' | paste -sd:)" \
  -F "$T/resources.ap_" 2>"$work/aapt.log" || { grep -v 'entry count inconsistent\|Package not found' "$work/aapt.log"; exit 1; }

# 4. The app's own R stays the committed one; aapt's copy must give the same ids.
generated=$T/generated-sources/r/cn/sylatro/app/R.java
ids() { grep -o 'class [a-z]*\|int [A-Za-z0-9_]* *= *0x[0-9a-f]*' "$1" \
  | awk '/^class/ {c=$2; next} {gsub(/[ =]+/, " "); print c "." $2, $3}' | sort; }
ids src/main/java/cn/sylatro/app/R.java > "$work/r-committed"
ids "$generated" > "$work/r-generated"
drift=$(comm -23 "$work/r-committed" "$work/r-generated")
[ -z "$drift" ] || { echo "R.java ids differ from aapt's (pin them in res/values/public.xml):"; echo "$drift"; exit 1; }
mv "$generated" "$work/R.java.generated"

# 5. Robolectric reads the linked manifest and resources from here.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=cn.sylatro.app
EOF
