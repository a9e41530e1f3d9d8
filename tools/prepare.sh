#!/usr/bin/env bash
# Android steps of the Maven build (run by exec-maven-plugin in generate-sources):
# unpack the AARs, merge their classes, make R with aapt v1, copy the sources that are in the build,
# compile the native stand-in and write Robolectric's test config.
set -euo pipefail
FRAMEWORK_RES=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
T=$ROOT/target
rm -rf "$T/classes" "$T/test-classes"   # no class of a file since left out may stay behind
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/native"

# 1. AARs: classes (and libs/*.jar) into one jar, res/ kept per library, manifest packages collected.
#    META-INF/*.kotlin_module stay: Kotlin finds the libraries' top-level functions through them.
if [ ! -f "$T/aar-classes.jar" ] || [ -n "$(find "$T/aars" -newer "$T/aar-classes.jar" -name '*.aar')" ]; then
  rm -rf "$T/aar-unpacked" "$T/aar-merged" && mkdir -p "$T/aar-unpacked" "$T/aar-merged"
  for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    d=$T/aar-unpacked/$name
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$T/aar-merged" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || true
    done
    if [ -d "$d/res" ]; then
      # aapt v1 rejects <id name="x"/> in values: rewrite to <item type="id" .../>
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      # android:lStar is an API 31 attribute that API 29's framework-res lacks (androidx.core >= 1.6);
      # core reads its own app:lStar the same way, so R gets ColorStateListItem_android_lStar as an alias of it.
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    fi
  done
  rm -f "$T/aar-classes.jar"
  (cd "$T/aar-merged" && jar cf "$T/aar-classes.jar" .)
fi

# 2. R for the app (com.motorola.mototalk and com.motorola.ptt) and for every library package.
res_args=() pkgs=()
for d in "$T"/aar-unpacked/*; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
pkgs+=(com.motorola.ptt)
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$T/generated-sources/r" \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res_args[@]}" \
  $( [ -d "$ROOT/src/main/assets" ] && echo -A "$ROOT/src/main/assets") -I "$FRAMEWORK_RES" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r" | xargs -r sed -i -E \
  's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#'

# 3. The sources in the build: src/main/java, stubs/ (its own source root) and src/test/java, but the files in left-out.txt.
rm -rf "$T/src-build" "$T/stubs-build" "$T/test-build" && mkdir -p "$T/src-build" "$T/stubs-build" "$T/test-build"
(cd "$ROOT" && find src/main/java stubs src/test/java -type f 2>/dev/null \( -name '*.java' -o -name '*.kt' \) | sort) > "$T/all-sources.txt"
grep -v '^\s*\(#\|$\)' "$ROOT/left-out.txt" | sort -u > "$T/left-out.sorted" || true
comm -23 "$T/all-sources.txt" "$T/left-out.sorted" | while read -r f; do
  case $f in
    stubs/*) out=$T/stubs-build/${f#stubs/} ;;
    src/test/java/*) out=$T/test-build/${f#src/test/java/} ;;
    *) out=$T/src-build/${f#src/main/java/} ;;
  esac
  mkdir -p "$(dirname "$out")" && cp "$ROOT/$f" "$out"
done

# 4. The native stand-in (stubs/native), built for this machine.
if ls "$ROOT"/stubs/native/*.c >/dev/null 2>&1; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  gcc -shared -fPIC -O1 -I"$JH/include" -I"$JH/include/linux" "$ROOT"/stubs/native/*.c -o "$T/native/libvoiceclient.so"
fi

# 5. Robolectric reads the resources and manifest from here.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.motorola.mototalk
PROPS
