#!/bin/bash
# Run by exec-maven-plugin in generate-sources. Args: <basedir> <build dir> <sentry dsn>
#  1. every AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs: target/test-classes)
#  2. res/values/public.xml pinning every id of the two hand-written R classes, then Debian's aapt v1
#     packages the app's and the AARs' res into target/android/resources.ap_ with R for each library
#  3. BuildConfig.java from its template, the DSN filled in from the build setting
#  4. Robolectric's test_config.properties
#  5. the native-core stand-in stubs/native/lor_agent_android.c into target/native
set -euo pipefail
BASE=$1; T=$2; DSN=${3:-}
FW=/usr/share/android-framework-res/framework-res.apk
A=$T/android; GEN=$T/generated-sources/r
rm -rf "$A" "$GEN"; mkdir -p "$A/res" "$T/classes" "$T/test-classes" "$GEN" "$T/native" "$T/tmp"

# ---- 1. classes ----
extract() { # jar dest
  local rc=0
  unzip -qqo "$1" -d "$2" -x 'META-INF/services/*' 'META-INF/MANIFEST.MF' >/dev/null 2>&1 || rc=$?
  [ $rc -eq 0 ] || [ $rc -eq 1 ] || [ $rc -eq 11 ] || { echo "unzip $1 failed: $rc"; return 1; }
  for s in $(unzip -Z1 "$1" 2>/dev/null | grep '^META-INF/services/[^/]' || true); do
    mkdir -p "$2/META-INF/services"; unzip -p "$1" "$s" >> "$2/$s"; echo >> "$2/$s"
  done
}
rm -rf "$T/classes/META-INF/services" "$T/test-classes/META-INF/services" "$T/aars/x"; mkdir -p "$T/aars/x"
pkgs=(); resdirs=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar); d=$T/aars/x/$name/
  unzip -qo "$aar" -d "$d"
  if [ -f "$T/aars/main/$name.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && extract "$j" "$dest"; done
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cp -r "$d/res" "$A/res/$name"; resdirs+=("$A/res/$name"); fi
done
# aapt v1 knows neither the <id name="x"/> shorthand nor attrs newer than API 29 (framework-res.apk)
for f in $(grep -rlE '<id name=' "$A/res" --include='*.xml' || true); do
  sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"\s*>\s*</id>#<item type="id" name="\1"/>#g' "$f"
done
for f in $(grep -rlE 'android:lStar' "$A/res" --include='*.xml' || true); do
  sed -i -E '/name="android:lStar"/d; s/ android:lStar="[^"]*"//g' "$f"
done

# ---- 2. aapt ----
cp -r "$BASE/src/main/res" "$A/app-res"
python3 - "$BASE/src/main/java/link/lro/terminal/R.java" "$BASE/src/main/java/link/lro/core/R.java" > "$A/app-res/values/public.xml" <<'PY'
import re, sys
print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
for path in sys.argv[1:]:
    kind = None
    for line in open(path):
        m = re.search(r'class (\w+) \{', line)
        if m and m.group(1) != 'R': kind = m.group(1)
        m = re.search(r'static int (\w+) = (\w+);', line)
        if m:
            name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
            print(f'  <public type="{kind}" name="{name}" id="0x{int(m.group(2), 0):08x}"/>')
print('</resources>')
PY
# the manifest aapt and Robolectric see: without android:dataExtractionRules (API 31, unknown to aapt v1),
# with the activity that the test libraries' manifests would merge in
sed -e "s# android:dataExtractionRules=\"[^\"]*\"##" -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$BASE/src/main/AndroidManifest.xml" > "$A/AndroidManifest.xml"
S=(-S "$A/app-res"); for r in "${resdirs[@]}"; do S+=(-S "$r"); done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx link.lro.terminal | paste -sd:)
mkdir -p "$A/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$A/AndroidManifest.xml" -I "$FW" "${S[@]}" -A "$A/assets" \
  --min-sdk-version 24 --target-sdk-version 34 \
  -J "$GEN" --extra-packages "$extra" \
  -F "$A/resources.ap_" > "$A/aapt.log" 2>&1 || { cat "$A/aapt.log"; exit 1; }
# the app keeps its hand-written R classes
rm -f "$GEN/link/lro/terminal/R.java"

# ---- 3. BuildConfig ----
sed "s|\"YOUR_SENTRY_DSN\"|\"$DSN\"|" "$BASE/src/main/buildconfig/link/lro/terminal/BuildConfig.java" > "$GEN/link/lro/terminal/BuildConfig.java"

# ---- 4. Robolectric ----
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$A/resources.ap_
android_merged_manifest=$A/AndroidManifest.xml
android_merged_assets=$A/assets
android_custom_package=link.lro.terminal
P

# ---- 5. native-core stand-in ----
if [ -f "$BASE/stubs/native/lor_agent_android.c" ]; then
  JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" "$BASE/stubs/native/lor_agent_android.c" -o "$T/native/liblor_agent_android.so"
fi
echo "android-res.sh: ${#pkgs[@]} AAR packages, ${#resdirs[@]} res dirs"
