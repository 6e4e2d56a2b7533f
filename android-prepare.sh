#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of every AAR that Maven copied
# to target/aars into target/classes, and runs Debian's aapt over the app's and the libraries'
# resources to make the library R classes and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target
mkdir -p $t/classes $t/aar $t/aar-res $t/generated-sources/r
packages=()
resdirs=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
    done
    rm -f $t/classes/META-INF/MANIFEST.MF
    if [ -d "$dir/res" ]; then
      # aapt 1 reads neither API 30+ folders, nor <id name=".."/>, nor attributes newer than its framework-res.
      cp -r "$dir/res" $t/aar-res/$name
      find $t/aar-res/$name -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
      find $t/aar-res/$name -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
    fi
  fi
  if [ -s "$dir/R.txt" ] && [ -d $t/aar-res/$name ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    resdirs+=(-S $t/aar-res/$name)
  elif [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${resdirs[@]}" "${assets[@]}" -I "$framework" --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
# The app's own R is src/main/java/app/fenbevo/useless/R.java; res/values/public.xml gives aapt the same ids.
rm -f $t/generated-sources/r/app/fenbevo/useless/R.java
