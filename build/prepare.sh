#!/usr/bin/env bash
# Prepares what an Android build tool would: unpacks the support library AARs (classes into
# target/classes, res for aapt), runs Debian's aapt on the manifest and resources (R sources and
# the resource package) and tells Robolectric where the package is (test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/no-sources $T/test-classes/com/android/tools
stamp=$T/aar-res/.unpacked
if [ ! -f $stamp ] || [ "$(ls $T/aar)" != "$(cat $stamp)" ]; then
  for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-res/$name
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$OLDPWD/$aar" AndroidManifest.xml classes.jar res 2>/dev/null || true)
    if [ -f "$dir/classes.jar" ]; then (cd $T/classes && jar xf "$OLDPWD/$dir/classes.jar"); rm -f "$dir/classes.jar"; fi
    rm -rf $T/classes/META-INF
  done
  ls $T/aar > $stamp
fi
S_ARGS=(-S src/main/res)
PKGS=()
for dir in $T/aar-res/*/; do
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    S_ARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
A_ARGS=()
[ -d src/main/assets ] && A_ARGS=(-A src/main/assets)
rm -rf $T/r-new; mkdir -p $T/r-new
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${S_ARGS[@]}" "${A_ARGS[@]}" -I $FRAMEWORK \
  -J $T/r-new -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
# the project keeps its own Manifest class
rm -f $T/r-new/cn/com/jallatec/xiaoka/Manifest.java
# R changes only when the resources do; a changed R makes the compiler rebuild every class (ids are inlined)
if ! diff -rq $T/r-new $T/generated-sources/r >/dev/null 2>&1; then
  rm -rf $T/generated-sources/r; mv $T/r-new $T/generated-sources/r
fi
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=cn.com.jallatec.xiaoka
PROPS
