#!/bin/bash
# Unpacks the support-library AARs that Maven copied to target/aars (classes into target/classes,
# resources beside them), links the app's resources with aapt into target/resources.ap_ and
# generates R, and builds the native stand-ins of stubs/native into target/native.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/native
res=() pkgs=()
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
JH=${JAVA_HOME:-$(dirname $(dirname $(readlink -f $(which javac))))}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/native/soundwire_native.c \
  -o $T/native/libSoundWireNative.so -lenet -lpthread
gcc -O2 stubs/native/soundwire_server.c -o $T/native/soundwire-server -lenet
