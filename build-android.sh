#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs it copied to target/aars into target/classes, links the
# app's resources with theirs through Debian's aapt into target/app.apk, compiles the R classes, and makes
# the stream stand-in's self-signed key (target/stream.p12, also the tests' trust store).
set -e
shopt -s nullglob
cd target
rm -rf aar gen && mkdir -p aar gen classes
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/*.jar "$d"/libs/*.jar; do unzip -qo "$j" -d classes; done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    packages+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"):
  fi
done
find aar -path '*/res/values*/*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g;
  s|<attr name="android:lStar"\s*/>|<attr format="float" name="android_lStar"/>|g' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages%:}" -J gen -F app.apk
javac -nowarn -d classes $(find gen -name R.java)
[ -f stream.p12 ] || keytool -genkeypair -keystore stream.p12 -storetype PKCS12 -storepass stand-in -alias stream \
  -keyalg RSA -dname CN=stream.example -ext SAN=dns:stream.example -validity 3650
