#!/usr/bin/env bash
# Build step (generate-sources). Maven puts no AAR on a class path, so this takes each AAR's
# classes.jar out into target/classes (target/aar/test-classes for the test ones, which Surefire
# adds to the class path), and makes the R classes of the AARs' packages with Debian's aapt, from
# their res/ folders.
set -euo pipefail
cd "$(dirname "$0")/../.."
top=$(pwd)
t=target
res=()
pkgs=()
for kind in main test; do
  out=$t/classes
  [ $kind = test ] && out=$t/aar/test-classes
  mkdir -p "$out"
  for aar in "$t"/aar/$kind/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d"
    (cd "$d" && jar xf "$top/$aar")
    (cd "$out" && jar xf "$top/$d/classes.jar" && rm -rf META-INF)
    [ $kind = main ] || continue
    if [ -d "$d/res" ]; then
      # Debian's aapt takes no <id name="..."/> in values: the same id as an item.
      find "$d/res" -path '*values*' -name '*.xml' \
        -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' {} +
      res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  done
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
