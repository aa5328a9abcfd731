#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
#  - copies the Kotlin sources to target/src-main, less the files the pom still leaves out ($1);
#  - unpacks each AAR's classes into target/classes (compile scope) or target/test-classes (test only);
#  - makes the R classes and target/resources.ap_ with Debian's aapt, and the config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP=xin/dwy520ryj/bagdesign
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/src-main $T/aar/x $T/generated-sources/r
mkdir -p $T/src-main $T/aar/x $T/generated-sources/r $T/classes $T/test-classes
cp -r src/main/java/. $T/src-main/
for f in ${1:-}; do rm -f "$T/src-main/$APP/$f"; done

res_args=() packages=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  unzip -qo "$aar" -d "$dir"
  if [ -f "$T/aar/main/$name.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  if [ -f "$T/aar/main/$name.aar" ] && [ -d "$dir/res" ]; then
    # aapt v1 does not take <id name=".."/> in values, nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
done
rm -f $T/classes/module-info.class $T/test-classes/module-info.class

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
# aapt writes no directory entries, and Robolectric's AssetManager lists directories from them.
[ -d src/main/assets ] && (cd src/main && find assets -type d | zip -q -@ "$OLDPWD/$T/resources.ap_")

# androidx.core still links against ColorStateListItem_android_lStar: give it the index of ColorStateListItem_lStar.
find $T/generated-sources/r -name R.java -exec sed -i \
  's/^\(\s*public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1\n    public static final int ColorStateListItem_android_lStar=\3;/' {} +
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java) > /dev/null

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=xin.dwy520ryj.bagdesign
EOF
