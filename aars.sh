#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling. Maven resolves the AARs but puts none on a class path:
# this unpacks each AAR that it copied to target/aar/main (compile) or target/aar/test, puts the
# classes of each into target/classes or target/test-classes, and makes R for the app and every
# main AAR's package, and the resource APK that Robolectric reads, with Debian's aapt.
set -eu
cd "$(dirname "$0")"
res=() packages=
for scope in main test; do
  out=target/classes; [ $scope = test ] && out=target/test-classes
  for aar in target/aar/$scope/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $scope = test ] && continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "${packages#:}"
