#!/usr/bin/env bash
# Run by Maven in generate-sources (exec-maven-plugin, see pom.xml), after maven-dependency-plugin
# copied the AAR files to target/aar/{main,test}/. Does the part of the Android Gradle plugin's job
# that the tests need:
#   1. classes.jar (+ libs/*.jar) of every AAR -> target/classes (main) or target/test-classes (test),
#      so they are on kotlinc's, javac's and surefire's class paths;
#   2. app + library resources -> aapt (v1, Debian) -> target/resources.ap_ and R.java for the app and
#      for every library whose code reads its own R (target/generated-sources/r);
#   3. com/android/tools/test_config.properties, which tells Robolectric where the manifest and the
#      resource apk are.
set -euo pipefail
B=$(cd "${1:-.}" && pwd); APP_PKG=${2:?app package}; T=${3:-$B/target}
FW=/usr/share/android-framework-res/framework-res.apk          # API 29 framework resources
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  echo "android-prep: installing aapt, android-framework-res, unzip"
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

X=$T/aar/x; rm -rf "$X"; mkdir -p "$X"; res=(); extra=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    [ $scope = main ] || continue
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # a library needs an R class of its own only if its code refers to one
    if [ -f "$d/classes.jar" ] && (set +o pipefail; unzip -p "$d/classes.jar" | LC_ALL=C grep -qa "${pkg//.//}/R\\\$"); then
      extra+=("$pkg")
    fi
  done
done

# aapt v1 predates two things current AndroidX resources use: the <id name=".."/> shorthand and the
# API 31 attribute android:lStar (only declared, in androidx.core's ColorStateListItem styleable).
find "$X" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +

gen=$T/generated-sources/r; rm -rf "$gen"; mkdir -p "$gen"
assets=(); [ -d "$B/src/main/assets" ] && assets=(-A "$B/src/main/assets")
# -S order = priority: the app's res first, then the libraries'
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$FW" -J "$gen" --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$T/resources.ap_"

cfg=$T/test-classes/com/android/tools; mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-prep: $(ls "$T"/aar/main/*.aar | wc -l)+$(ls "$T"/aar/test/*.aar 2>/dev/null | wc -l) AARs, R for $APP_PKG + ${#extra[@]} libraries"
