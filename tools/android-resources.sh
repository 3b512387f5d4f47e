#!/usr/bin/env bash
# Unpacks the AARs onto the class path and links all resources with Debian's aapt:
# R for the app and for each library package, the binary resources (.ap_) and the
# settings with which Robolectric reads them.
# Usage: tools/android-resources.sh BUILD_DIR FRAMEWORK_RES_APK
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
build=$1 framework=$2
app=it.synonor.ciesign
gen=$build/generated-sources/r
mkdir -p "$build/aar" "$build/classes" "$gen"

res_args=(-S "$root/src/main/res")
asset_args=()
[ -d "$root/src/main/assets" ] && asset_args+=(-A "$root/src/main/assets")
packages=(agency.tango.materialintroscreen)
for aar in "$build"/aars/*.aar; do
  name=$(basename "$aar" .aar) dir=$build/aar/$name
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qqo "$jar" -d "$build/classes" || [ $? -eq 11 ]; }
    done
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" -J "$gen" -F "$build/resources.ap_"

# Inner classes open, so that each library's R can extend them and read the same values.
r=$gen/${app//.//}/R.java
sed -i 's/public static final class/public static class/' "$r"
types=$(sed -n 's/^    public static class \([a-z]*\) {/\1/p' "$r")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = "$app" ] && continue
  mkdir -p "$gen/${pkg//.//}"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $app.R.$t {}"; done
    echo "}"
  } > "$gen/${pkg//.//}/R.java"
done

mkdir -p "$build/classes/com/android/tools"
cat > "$build/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=$app
PROPS
