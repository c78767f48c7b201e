#!/usr/bin/env bash
# android-prep.sh: the Android half of the Maven build (run by exec-maven-plugin in generate-sources).
#
#   1. unzips every AAR Maven resolved (paths come from dependency:build-classpath, in Maven's order)
#      into target/aar/<file-name>/;
#   2. puts each AAR's classes.jar (and libs/*.jar) into target/classes (compile/runtime AARs) or
#      target/test-classes (test-only AARs such as androidx.test:monitor), so kotlinc, javac and
#      Surefire see them without Maven knowing about AARs;
#   3. deletes AAR res dirs for API 30+ (-v30 ... -v99) and rewrites the aapt2-only constructs
#      seen in AAR resources into what aapt v1 accepts (see the sed lines below);
#   4. runs Debian's aapt (v1, API 29 framework) over the app's res plus every AAR's res, writing
#      the app's R.java, R.txt and target/resources.ap_; tools/GenR.java then writes each AAR
#      package's R.java with only the symbols in that AAR's R.txt;
#   5. writes com/android/tools/test_config.properties into target/test-classes for Robolectric's
#      binary-resources mode.
#
# usage: android-prep.sh BASEDIR AAR_MAIN_LIST AAR_TEST_LIST
set -euo pipefail

basedir=$1
main_list=$2
test_list=$3
target="$basedir/target"
manifest="$basedir/src/main/AndroidManifest.xml"
app_res="$basedir/src/main/res"
app_assets="$basedir/src/main/assets"
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aapt=${AAPT:-aapt}

command -v "$aapt" >/dev/null || { echo "android-prep: '$aapt' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$framework" ] || { echo "android-prep: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }

# build-classpath writes one line of paths joined by ':'; an empty file means no AARs.
split() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t main_aars < <(split "$main_list")
mapfile -t all_aars < <(split "$test_list")

declare -A is_main=()
for f in "${main_aars[@]}"; do is_main[$f]=1; done

mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
[ -d "$app_res" ] && res_args+=(-S "$app_res")
app_pkg=$(grep -oE 'package="[^"]+"' "$manifest" | head -1 | sed 's/package="//;s/"$//')
declare -A pkgs=()
# an AAR is unpacked again when it or this script changes
stamp=$(sha1sum "$0" | cut -c1-40)

for aar in "${all_aars[@]}"; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ "$(cat "$dir/.unpacked" 2>/dev/null)" != "$stamp" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # Rewrite the aapt2-only constructs seen in AAR resources into what aapt v1 accepts:
    #  values: <id name="x"/> -> <item type="id" name="x"/>   (lifecycle 2.3+, savedstate 1.1+, core 1.7+)
    #          <attr format="dimension" name="android:foo"/> -> <attr name="android:foo"/>
    #          (a framework attr given a format again inside declare-styleable; constraintlayout 2.1)
    #          <dimen name="x">30%</dimen> -> <item name="x" type="dimen" format="fraction">30%</item> (material 1.6)
    #  layout: "@id/x" used before the "@+id/x" that defines it -> "@+id/x" (material 1.4)
    if [ -d "$dir/res" ]; then
      # resources for API 30+ (values-v31, color-v31, ...) reference attributes and colors that the
      # API 29 framework-res.apk lacks; they only apply on API 30+ devices anyway
      find "$dir/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
        -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
      find "$dir/res" -path '*/values*/*.xml' -print0 |
        xargs -0 -r sed -i -E -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
          -e 's/<attr format="[^"]*" name="android:([^"]*)"/<attr name="android:\1"/g' \
          -e 's/<attr name="android:([^"]*)" format="[^"]*"/<attr name="android:\1"/g' \
          -e 's#<dimen name="([^"]+)">(-?[0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
      find "$dir/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i -e 's/"@id\//"@+id\//g'
    fi
    if [ "${is_main[$aar]:-0}" = 1 ]; then out="$target/classes"; else out="$target/test-classes"; fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    rm -f "$out/META-INF/MANIFEST.MF" "$out/module-info.class"
    echo "$stamp" > "$dir/.unpacked"
  fi
  # Resources: test-only AARs are left out of the app's resource table (androidx.test:monitor has none).
  if [ "${is_main[$aar]:-0}" = 1 ]; then
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    pkg=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" 2>/dev/null | head -1 | sed 's/package="//;s/"$//' || true)
    if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then
      # the AAR's R.txt names the symbols its classes use; without one, give it the whole table
      rtxt="$dir/R.txt"; [ -f "$rtxt" ] || rtxt="$target/r-txt/R.txt"
      pkgs[$pkg]="${pkgs[$pkg]:+${pkgs[$pkg]}:}$rtxt"
    fi
  fi
done

asset_args=()
[ -d "$app_assets" ] && asset_args+=(-A "$app_assets")

rm -rf "$target/generated-sources/r" "$target/r-txt" && mkdir -p "$target/generated-sources/r" "$target/r-txt"
# -S order matters: aapt v1 takes the first definition of a resource, so the app's res comes first.
# No --extra-packages: that would copy the app's whole R into every AAR package (2.5 MB each);
# GenR.java writes each AAR's R from its R.txt instead.
"$aapt" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  --output-text-symbols "$target/r-txt" \
  -F "$target/resources.ap_"

genr_args=()
for pkg in "${!pkgs[@]}"; do genr_args+=("$pkg=${pkgs[$pkg]}"); done
java "$(dirname "$0")/GenR.java" "$target/r-txt/R.txt" "$target/generated-sources/r" "${genr_args[@]}"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_merged_assets=$app_assets
android_custom_package=$app_pkg
EOF
echo "android-prep: ${#all_aars[@]} AARs (${#main_aars[@]} main), $(( ${#res_args[@]} / 2 )) res dirs, R for $app_pkg + ${#pkgs[@]} packages"
