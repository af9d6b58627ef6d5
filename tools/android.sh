#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for here, run by pom.xml.
#   tools/android.sh prepare  fetches the libraries in tools/android-deps.txt, puts their classes in
#                             target/classes, compiles the app's and the libraries' resources with
#                             Debian's aapt into target/android/resources.ap_ with their R classes,
#                             and tells Robolectric where the manifest and resources are.
#   tools/android.sh twins    after kapt: drops the generated files that have a checked-in twin.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
if [ "${1:-}" = twins ]; then
  (cd src/main/java && find . -name '*.java') | while read -r f; do rm -f "target/generated-sources/kapt/compile/$f"; done
  rm -rf target/kapt-src/*
  exit 0
fi
# kapt sees the Kotlin sources only; the checked-in Dagger/Hilt Java files are compiled as they are.
rm -rf target/kapt-src target/generated-sources/kapt target/kaptStubs && mkdir -p target/kapt-src
(cd src/main/java && find . -name '*.kt' -exec cp --parents {} ../../../target/kapt-src/ \;)
# The libraries share target/classes with the app: drop the app's classes of the last build (not R),
# so that kapt generates them all again.
[ -d target/classes/com/galteza ] && find target/classes -name '*_com_galteza_*' -delete -o \
  -path '*/com/galteza/*.class' ! -name 'R.class' ! -name 'R$*' -delete
[ -f $out/done ] && exit 0
mkdir -p $out/aar target/classes/com/android/tools
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>d</artifactId><version>1</version><dependencies>'
  awk '!/^#/ { for (i = 3; i <= NF; i++) { split($i, t, "@"); n = split(t[1], a, ":")
    printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type>", $1, a[1], (n > 1 ? a[2] : $2), (t[2] ? t[2] : "aar")
    print "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>" } }' tools/android-deps.txt
  echo '</dependencies></project>'
} > $out/pom.xml
mvn -q -B -f $out/pom.xml dependency:build-classpath -Dmdep.outputFile=cp.txt
skip=(-x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class')
res=(); pkgs=""
for lib in $(tr ':' ' ' < $out/cp.txt); do
  case "$lib" in
    *.jar) unzip -qqo "$lib" "${skip[@]}" -d target/classes 2>/dev/null ;;
    *.aar)
      d=$out/aar/$(basename "$lib" .aar)
      unzip -qqo "$lib" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
      [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" "${skip[@]}" -d target/classes 2>/dev/null
      if [ -d "$d/res" ]; then
        # Debian's aapt is older than the libraries: it knows no <id> tag and, with framework-res
        # at API 29, no android:lStar.
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e '/android:lStar/d' \
          -e 's#<id name=\("[^"]*"\)/>#<item type="id" name=\1/>#g' {} +
        res+=(-S "$d/res"); pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
      fi ;;
  esac
done
rm -rf $out/gen && mkdir -p $out/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J $out/gen -F $out/resources.ap_
javac -nowarn -d target/classes $(find $out/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.galteza\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$out/resources.ap_" > target/classes/com/android/tools/test_config.properties
touch $out/done
