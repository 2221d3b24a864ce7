#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go onto the class path
# (target/classes), their res/ folders go to aapt together with the app's res/. aapt makes the
# resource apk that Robolectric reads and the R classes of the app and of each library.
# The app's res/ goes first: the first -S wins.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r $T/res
mkdir -p $T/aar $T/classes $T/generated-sources/r
# the app's res/, with the ids of R.java pinned (public.xml)
cp -r src/main/res $T/res
python3 scripts/public-ids.py src/main/java/com/prilato/android/gamecenter/R.java $T/res
res=() pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*'
    # Kotlin finds a library's top-level functions (core-ktx's extensions) through its module file
    [ -f "$jar" ] && { unzip -q -o "$jar" 'META-INF/*.kotlin_module' -d $T/classes 2>/dev/null || true; }
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S $T/res "${res[@]}" "${assets[@]}" \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
