#!/bin/bash
# Run by Maven at generate-sources: unpacks the AARs of target/aar into target/classes, builds R and
# target/resources.ap_ with Debian's aapt2, and tells Robolectric where the manifest and resources are.
set -e
T=$PWD/target
rm -rf $T/aarx $T/flat
mkdir -p $T/classes $T/aarx $T/flat $T/tmp $T/generated-sources/r $T/test-classes/com/android/tools
RES=(); PKGS=()
for aar in $T/aar/*.aar; do
  name=$(basename $aar .aar); dir=$T/aarx/$name
  unzip -qo $aar -d $dir
  for jar in $dir/classes.jar $dir/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $T/classes; done
  if [ -d $dir/res ]; then aapt2 compile --dir $dir/res -o $T/flat/$name.zip; RES+=(-R $T/flat/$name.zip); fi
  [ -s $dir/R.txt ] && PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${RES[@]}" -R $T/flat/app.zip \
  --java $T/generated-sources/r --extra-packages $(IFS=:; echo "${PKGS[*]}")
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  $PWD/src/main/AndroidManifest.xml $T/resources.ap_ com.otoreport.app238reload \
  > $T/test-classes/com/android/tools/test_config.properties
