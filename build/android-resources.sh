#!/usr/bin/env bash
# generate-sources: unzip the AARs listed by maven-dependency-plugin, put their classes on the class path,
# run Debian's aapt (R.java + resources.ap_), write Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
BASE=$(cd "${1:?usage: BASEDIR BUILDDIR}" && pwd); TARGET=${2:?usage: BASEDIR BUILDDIR}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml; AARS=$TARGET/aars; R_OUT=$TARGET/generated-sources/r
CFG_DIR=$TARGET/generated-test-resources/robolectric/com/android/tools; APK=$TARGET/android/resources.ap_
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }
extract() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
manifest_package() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }

rm -rf "$AARS"/[0-9]* "$R_OUT" "$CFG_DIR" "$(dirname "$APK")"
mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$R_OUT" "$CFG_DIR" "$(dirname "$APK")"
IFS=: read -r -a main_aars < "$AARS/main.classpath" || true   # compile+runtime AARs
IFS=: read -r -a all_aars < "$AARS/all.classpath" || true     # + test AARs (androidx.test:monitor ...)
APP_PKG=$(manifest_package "$MANIFEST"); res_args=(-S "$BASE/src/main/res"); n=0
pkgs=(com.quavaren.registration)   # the fragments read R unqualified in their own package
shopt -s nullglob
for f in "${all_aars[@]}"; do
  n=$((n + 1)); dir=$AARS/$(printf '%02d' "$n")-$(basename "$f" .aar); mkdir -p "$dir"; extract "$f" "$dir"
  dest=$TARGET/test-classes   # test-only AAR classes stay out of the main output
  for m in "${main_aars[@]}"; do [ "$m" = "$f" ] && dest=$TARGET/classes; done
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$jar" ] && extract "$jar" "$dest"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # AARs come from aapt2, which accepts <id name="x"/>; aapt v1 wants <item type="id" name="x"/>
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]+)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  # the AAR's code reads <its package>.R fields iff its R.txt is non-empty
  if [ -s "$dir/R.txt" ] || { [ ! -f "$dir/R.txt" ] && [ -d "$dir/res" ]; }; then
    pkg=$(manifest_package "$dir/AndroidManifest.xml"); [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && pkgs+=("$pkg")
  fi
done
rm -f "$TARGET/classes/META-INF/MANIFEST.MF" "$TARGET/test-classes/META-INF/MANIFEST.MF"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=(); [ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${asset_args[@]}" \
  ${extra:+--extra-packages "$extra"} -J "$R_OUT" -F "$APK"
{ echo "android_resource_apk=$APK"; echo "android_merged_manifest=$MANIFEST"; echo "android_custom_package=$APP_PKG"
  [ -d "$BASE/src/main/assets" ] && echo "android_merged_assets=$BASE/src/main/assets"; } > "$CFG_DIR/test_config.properties"
echo "android-resources: $n AARs, R for $APP_PKG${extra:+:$extra}"
