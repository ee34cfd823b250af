#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources (see pom.xml). Needs: unzip, aapt (Debian's aapt v1).
# usage: android-prep.sh BUILD_DIR MANIFEST APP_RES FRAMEWORK_RES_APK
# Inputs : BUILD_DIR/aar-main.path, BUILD_DIR/aar-test.path  (AAR files, ':'-separated, written by
#          maven-dependency-plugin:build-classpath with includeTypes=aar)
# Outputs: every main AAR's classes.jar + libs/*.jar unpacked into BUILD_DIR/classes, every test-only AAR's
#          into BUILD_DIR/test-classes (both folders are on Maven's class paths: kotlinc, javac, surefire);
#          BUILD_DIR/aapt/resources.ap_ (resources.arsc + binary manifest) for Robolectric;
#          BUILD_DIR/aapt/gen/**/R.java for every AAR package with resources (not for the app's package:
#          its R.java is committed with fixed ids, which res/values/public.xml makes aapt use).
set -euo pipefail
build=$1 manifest=$2 appres=$3 framework=$4
aars=$build/aars out=$build/aapt
rm -rf "$aars" "$out"; mkdir -p "$aars" "$out/gen" "$build/classes" "$build/test-classes"
pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -1; }

S=() pkgs=() n=0
declare -A kmods=()
for scope in main test; do
  dest=$build/classes; [ $scope = test ] && dest=$build/test-classes
  IFS=: read -r -a files < <(tr -d '\n' < "$build/aar-$scope.path"; echo)
  for aar in "${files[@]}"; do
    [ -n "$aar" ] || continue
    n=$((n + 1)); d=$aars/$(printf '%03d' $n)-$(basename "$aar" .aar)
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      for k in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null); do
        if [ -n "${kmods[$k]:-}" ]; then echo "WARNING: $k in both ${kmods[$k]} and $j: top-level Kotlin functions of one are lost" >&2; fi
        kmods[$k]=$j
      done
      unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$dest"
    done
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(pkg_of "$d/AndroidManifest.xml")")
      if [ -d "$d/res" ]; then S+=(-S "$d/res"); fi
    fi
  done
done
# aapt2-only syntax that aapt v1 rejects, rewritten in the unpacked copies:
#   <id name="x"/>  ->  <item type="id" name="x"/>
find "$aars" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
# Framework attributes newer than the framework-res.apk aapt links against (API 29), e.g. android:lStar (31):
# drop them from the unpacked copies (declare-styleable entries and XML attributes).
aapt dump resources "$framework" | grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' \
  | sed 's#.*android:attr/##' | sort -u > "$out/framework-attrs.txt"
for a in $(grep -rhoE '(<attr name="android:[A-Za-z0-9_]+"|[[:space:]]android:[A-Za-z0-9_]+=)' "$aars"/*/res \
    | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u | comm -23 - "$out/framework-attrs.txt"); do
  files=$(grep -rlE "android:$a\b" "$aars"/*/res || true)
  [ -n "$files" ] || continue
  echo "android-prep: dropping android:$a (not in $framework) from: $(echo $files | wc -w) file(s)"
  sed -i -E "/<attr name=\"android:$a\"[^>]*\/>/d; s#[[:space:]]android:$a=\"[^\"]*\"##g" $files
done
# The manifest aapt links: Debian's framework-res is API 29, so attributes and flag values newer
# than that (dataExtractionRules 31, the "microphone" service type 30) are left out of aapt's copy.
# Robolectric reads the source manifest itself (test_config.properties).
sed -E 's#[[:space:]]*android:dataExtractionRules="[^"]*"##; s#android:foregroundServiceType="microphone"#android:foregroundServiceType="phoneCall"#' \
  "$manifest" > "$out/AndroidManifest.xml"
manifest=$out/AndroidManifest.xml
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# The reader's Tesseract models ship as APK assets (OcrModelStore copies them from assets/tessdata):
# taken at build time from Debian's tesseract-ocr-fas and tesseract-ocr-eng packages.
mkdir -p "$build/assets/tessdata"
for lang in fas eng; do cp /usr/share/tesseract-ocr/*/tessdata/$lang.traineddata "$build/assets/tessdata/"; done
# The licence texts the About screen opens (settings/ThirdParty.kt), as Debian's copies give them:
# common-licenses, or the "License:" paragraph of a package's copyright file (one space in, " ." blank).
lic=$build/assets/licenses; mkdir -p "$lic"
paragraph() { awk -v n="License: $2" '$0 == n { on = 1; next } on && /^ / { got = 1; print (/^ \. *$/ ? "" : substr($0, 2)); next } { if (got) exit; on = 0 }' "/usr/share/doc/$1/copyright"; }
for f in Vosk Tesseract4Android tessdata_fast; do cp /usr/share/common-licenses/Apache-2.0 "$lic/$f-Apache-2.0.txt"; done
paragraph libopenblas0-pthread BSD-3-clause > "$lic/OpenBLAS-BSD-3-Clause.txt"
paragraph liblapack3 BSD-3-clause > "$lic/CLAPACK-BSD.txt"
sed -n '/^License:$/,$p' /usr/share/doc/liblept5/copyright | tail -n +3 > "$lic/Leptonica-BSD-2-Clause.txt"
paragraph libjpeg62-turbo BSD-BY-LC-NE > "$lic/libjpeg-IJG.txt"
paragraph libpng16-16 libpng > "$lic/libpng-LICENSE.txt"
# -S order is priority order: the app's res first. --auto-add-overlay: take resources only libraries define.
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$manifest" -I "$framework" -S "$appres" "${S[@]}" -A "$build/assets" \
  -F "$out/resources.ap_" -J "$out/gen" --output-text-symbols "$out" \
  --extra-packages "$extra"
app_pkg=$(pkg_of "$manifest")
rm -f "$out/gen/${app_pkg//.//}/R.java"
echo "android-prep: $n AARs unpacked; aapt: $(( ${#S[@]} / 2 )) library res dirs, R.java for $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) packages"
