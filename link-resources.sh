#!/bin/sh
# Run by Maven in generate-sources: puts the AARs' classes on the class path, links all resources
# into target/app.ap_, and gathers the app's, Capacitor's and R sources in target/src.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
res="-S src/main/res -S $cap/res"
packages=com.getcapacitor.android
rm -rf target/aars target/src && mkdir -p target/aars target/src target/classes
for aar in target/aar/*.aar; do
  dir=target/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  if [ -d "$dir/res" ]; then
    # Debian's aapt reads no <id name="..."/> tag.
    find "$dir/res" -path '*/values*' -type f -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $dir/res"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A $cap/assets --extra-packages $packages \
  -I /usr/share/android-framework-res/framework-res.apk -J target/src -F target/app.ap_
cp -r src/main/java/. $cap/java/. target/src
