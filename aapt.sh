#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources) in target/: unpacks the AARs that Maven copied to
# target/aar, puts their classes in target/classes, links the app's res with theirs by Debian's
# aapt into R classes (target/gen) and target/resources.ap_, and tells Robolectric where those are.
set -e
base=$1
rm -rf aar-x packages
mkdir -p aar-x classes gen test-classes/com/android/tools
res=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
  # support-compat's res are androidx.core's again; aapt rejects the enum attrs declared twice.
  case $d in *support-compat*) ;; *) if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi ;; esac
  if [ -s "$d/R.txt" ]; then sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> packages; fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$2" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(sort -u packages | paste -sd:)" -J gen -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" \
  > test-classes/com/android/tools/test_config.properties
