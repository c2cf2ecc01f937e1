#!/usr/bin/env bash
# Build step that the pom runs in generate-sources, from target/: unpacks the AARs that Maven
# copied to aars/main and aars/test, puts their classes on the class paths (classes/ and
# test-classes/), and compiles the app's and the libraries' resources with Debian's aapt into
# resources.ap_, with the libraries' R classes compiled into classes/.
#   build-resources.sh BASEDIR FRAMEWORK_RES_APK
set -eu
base=$1; framework=$2

unpack() {   # folder of AARs, folder their classes go to
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
  done
}
unpack aars/main classes
# The test scope holds the main AARs too; only the test-only ones (androidx.test) are unpacked.
for f in aars/test/*.aar; do if [ -f "aars/main/${f##*/}" ]; then rm "$f"; fi; done
unpack aars/test test-classes

# aapt v1 reads neither <id name=...> nor the API 31 attribute android:lStar (framework-res is API 29).
find aars/main -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr name="android:lStar"/<attr format="float" name="android_lStar"/g' {} +

res=(); packages=()
for d in aars/main/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
rm -rf generated-sources/aapt; mkdir -p generated-sources/aapt
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -A "$base/src/main/assets" -I "$framework" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F resources.ap_ -J generated-sources/aapt
# The app keeps its hand-written R.java; only the libraries' R classes are compiled here.
rm -rf generated-sources/aapt/hu
javac -nowarn -encoding UTF-8 -d classes $(find generated-sources/aapt -name R.java)
