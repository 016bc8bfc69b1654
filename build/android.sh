#!/usr/bin/env bash
# Android steps of the Maven build (called by exec-maven-plugin at generate-sources).
#   1. unpacks the AARs that dependency:copy-dependencies left in target/aar and target/aar-test
#   2. links the app's and the AARs' resources with Debian's aapt into target/app.ap_ and R classes
#   3. builds the native libraries with gcc into target/native
set -euo pipefail
java_home=$1
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/native $t/generated-sources/r

# 1. AARs: classes next to the app's own (test-only ones next to the tests), resources kept apart.
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] && [ "$dir" -nt "$aar" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  case $aar in $t/aar-test/*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes -x 'META-INF/*'
  # aapt 1 knows no <id name="..."/> in values files.
  [ -d "$dir/res" ] && { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  touch "$dir"
done

# 2. Resources. The committed R classes of the app keep their numbers (res/values/public.xml).
res_args=(-S src/main/res)
packages=()
for dir in $t/aar/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf $t/generated-sources/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -rf $t/generated-sources/r/com/jalnerex
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.jalnerex.manager
PROPS

# 3. Native libraries: the song database (main-jni) and the player stand-in (main).
cc=(gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux")
"${cc[@]}" -o $t/native/libmain-jni.so src/main/c/*.c
"${cc[@]}" -o $t/native/libmain.so stubs/player/*.c
