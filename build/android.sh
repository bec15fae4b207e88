#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied
# (target/aar/main, target/aar/test) onto target/classes and target/test-classes, then links the
# app's and the AARs' resources with Debian's aapt into R.java and the resource package that
# Robolectric loads (target/resources.ap_, named in com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
packages=()
for scope in main test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -f $t/aar/main/$name.aar ] && continue
    dir=$t/aar/unpacked/$name
    if [ ! -f $dir/.done ]; then
      rm -rf $dir && mkdir -p $dir && unzip -qo "$aar" -d $dir
      for jar in $dir/classes.jar $dir/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*' 2>/dev/null
      done
      # aapt 10 rejects <id name="…"/> in values; it reads the same as <item type="id">.
      [ -d $dir/res ] && find $dir/res -name '*.xml' -path '*values*' \
        -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
      touch $dir/.done
    fi
    if [ $scope = main ] && [ -d $dir/res ] && [ -n "$(ls -A $dir/res)" ]; then
      res+=(-S $dir/res)
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -n 1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.fenveza.paidappsfree
PROPS
