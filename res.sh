#!/bin/bash
# Builds R and target/res.apk with Debian's aapt from src/main/res and the AARs' res (target/aars),
# and puts the AARs' classes into target/classes. Run by Maven before compiling.
set -e
cd "$(dirname "$0")/target"
res=() pkgs=()
for a in aars/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf gen && mkdir -p gen classes
aapt p -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d classes $(find gen -name R.java)
