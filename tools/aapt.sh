#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar/{main,test}, makes the R classes and the
# resource package with Debian's aapt, and writes the AAR jars to target/aar/classpath.properties.
set -e
cd "$(dirname "$0")/.."
t=target/aar
for a in $t/*/*/*.aar; do (cd "$(dirname "$a")" && jar xf "$(basename "$a")"); done
sed -i 's/<id name=/<item type="id" name=/g' $t/main/*/res/values*/*.xml 2>/dev/null || true
res=""; pkgs="com.evrelio.nativeapp"
for d in $t/main/*/; do
    [ -d "$d/res" ] && res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
done
assets=""; [ -d src/main/assets ] && assets="-A src/main/assets"
mkdir -p target/generated-sources/aapt target/android
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
    -J target/generated-sources/aapt -F target/android/resources.ap_
jars() { find $t/$1 -name classes.jar -o -path '*/libs/*.jar' | sort | tr '\n' "$2" | sed "s/$2\$//"; }
{
    echo "aar.main.jars=$(jars main :)"
    echo "aar.test.jars=$(jars test :)"
    echo "aar.jars=$(jars main ,),$(jars test ,)"
} > $t/classpath.properties
