#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes; the test AARs in target/test-classes), makes
# R and the resource apk with Debian's aapt, and lays the compiled sources (src/main/java and stubs/,
# less build/excluded-sources.txt) in target/main-src.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes

for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  [ -d "$d" ] && continue
  unzip -qo "$f" -d "$d"
  out=$T/classes; case $n in androidx.test*) out=$T/test-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi; done
  if [ -d "$d/res" ]; then
    # aapt can't read these forms: <id name>, format= on android: attrs in styleables, forward @id refs.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -name '*.xml' \( -path '*/layout*' -o -path '*/menu*' \) -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
done

# R and the resource apk, remade when the app's resources or manifest change.
if [ ! -f $T/res.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $T/res.ap_ 2>/dev/null | head -1)" ]; then
  args=(); pkgs=()
  for d in $T/aar/*/; do
    # support-compat 28 (for Parse's NotificationCompat) repeats androidx core's attributes: classes only.
    case $d in */com.android.support.*) continue;; esac
    [ -d "$d/res" ] && args+=(-S "$d/res")
    p=$(grep -oP 'package="\K[^"]+' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -s "$d/R.txt" ] && pkgs+=("$p")
  done
  rm -rf $T/generated-r $T/res.ap_; mkdir -p $T/generated-r
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I $FRAMEWORK --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J $T/generated-r -F $T/res.ap_ 2>&1 | grep -v 'nothing matches overlay file' || true
  [ -f $T/res.ap_ ] || { echo "aapt failed" >&2; exit 1; }
  find $T/generated-r -name R.java > $T/r-sources.txt
  javac -nowarn -J-Xmx2g -encoding UTF-8 -d $T/classes @$T/r-sources.txt
fi

# The sources that compile: src/main/java and stubs/, less the files listed as left out.
rm -rf $T/main-src; mkdir -p $T/main-src
cp -r src/main/java/. stubs/. $T/main-src/
sed -e 's/#.*//' -e 's/[[:space:]]*$//' build/excluded-sources.txt | while read -r p; do [ -z "$p" ] || rm -rf "$T/main-src/$p"; done
