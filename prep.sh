#!/usr/bin/env bash
# Prepares what Maven can't: copies the AndroidX and material AARs that prep/pom.xml lists,
# compiles the app's and their resources with Debian's aapt, and merges every library's classes
# and the libraries' R classes into .deps/android-libs.jar, which pom.xml takes as one dependency.
# Run it before mvn (the README's commands do).
set -euo pipefail
cd "$(dirname "$0")"
DEPS=.deps
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  sudo=""
  [ "$(id -u)" = 0 ] || sudo=sudo
  $sudo apt-get update -q
  $sudo apt-get install -y -q aapt android-framework-res
fi

# The AARs are fetched and unpacked once for each version of prep/pom.xml.
if [ ! -f "$DEPS/libs.stamp" ] || [ prep/pom.xml -nt "$DEPS/libs.stamp" ]; then
  rm -rf "$DEPS"
  mvn -q -f prep/pom.xml dependency:copy-dependencies -DoutputDirectory="$PWD/$DEPS/libs"
  mkdir -p "$DEPS/aar" "$DEPS/classes/META-INF/services"
  for aar in "$DEPS"/libs/*.aar; do
    dir="$DEPS/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 can't read some aapt2-only syntax of the AARs.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' {} +
      find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  done
  # Every classes.jar, the jars AARs carry and the plain jars go into one folder; service files are
  # joined rather than overwritten.
  for jar in "$DEPS"/aar/*/classes.jar "$DEPS"/aar/*/libs/*.jar "$DEPS"/libs/*.jar; do
    [ -f "$jar" ] || continue
    rm -rf "$DEPS/unpack" && mkdir "$DEPS/unpack"
    unzip -q -o "$jar" -d "$DEPS/unpack"
    if [ -d "$DEPS/unpack/META-INF/services" ]; then
      for service in "$DEPS"/unpack/META-INF/services/*; do
        cat "$service" >> "$DEPS/classes/META-INF/services/$(basename "$service")"
        echo >> "$DEPS/classes/META-INF/services/$(basename "$service")"
      done
      rm -rf "$DEPS/unpack/META-INF/services"
    fi
    rm -rf "$DEPS/unpack/META-INF/MANIFEST.MF" "$DEPS"/unpack/META-INF/*.SF \
      "$DEPS"/unpack/META-INF/*.RSA "$DEPS"/unpack/META-INF/*.DSA
    cp -r "$DEPS/unpack/." "$DEPS/classes/"
  done
  rm -rf "$DEPS/unpack"
  touch "$DEPS/libs.stamp"
fi

# The resources are compiled on every run, as the app's own may have changed.
resource_dirs=()
packages=()
for dir in "$DEPS"/aar/*; do
  [ -d "$dir/res" ] && resource_dirs+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.recyclerview ]; then
    packages+=("$package")
  fi
done
rm -rf "$DEPS/gen" "$DEPS/rclasses"
mkdir -p "$DEPS/gen" "$DEPS/rclasses"
# Android 10's framework-res lacks android:dataExtractionRules (API 31), so aapt gets the manifest
# without it; Robolectric reads the manifest itself.
grep -v 'android:dataExtractionRules=' src/main/AndroidManifest.xml > "$DEPS/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$DEPS/AndroidManifest.xml" -S src/main/res "${resource_dirs[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$DEPS/gen" -F "$DEPS/resources.ap_"
# The checked-in R.java files of the app and of androidx.recyclerview are the ones compiled.
rm "$DEPS/gen/se/alvolix/notificationlog/R.java"
find "$DEPS/gen" -name R.java > "$DEPS/rsources"
javac -nowarn -d "$DEPS/rclasses" @"$DEPS/rsources"
cp -r "$DEPS/rclasses/." "$DEPS/classes/"
rm -f "$DEPS/android-libs.jar"
jar cf "$DEPS/android-libs.jar" -C "$DEPS/classes" .
