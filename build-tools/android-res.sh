#!/usr/bin/env bash
# Resource step of the Maven build: unpacks the AAR dependencies that maven-dependency-plugin copied
# (classes to target/classes or target/test-classes), then compiles the app's manifest and res/ with
# Debian's aapt into R classes and the resource APK that Robolectric loads.
set -euo pipefail
base="$1"; out="$2"
unpacked="$out/aar-unpacked"; gen="$out/generated-sources/r"; stamp="$out/android-res.stamp"
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install -y aapt android-framework-res" >&2; exit 1; }

sum=$( { ls -l "$out"/aar/main "$out"/aar/test 2>/dev/null; find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/src/main/assets" "$0" -type f -printf "%p %s %T@\n" 2>/dev/null | sort || true; } | md5sum | cut -d' ' -f1)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$sum" ] && [ -f "$out/resources.ap_" ]; then
  echo "android-res: up to date"; exit 0
fi

rm -rf "$unpacked" "$gen"; mkdir -p "$unpacked" "$gen" "$out/classes" "$out/test-classes"
resdirs=(); pkgs=()
for scope in main test; do
  dest="$out/classes"; [ "$scope" = test ] && dest="$out/test-classes"
  for aar in "$out/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar); dir="$unpacked/$scope/$name"
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$dest" && unzip -qq -o "$jar" -x "META-INF/*" 2>/dev/null || true)
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      rm -rf "$dir"/res/*-v3[1-9]*   # API 31+ attributes are missing from Debian's framework-res (API 29)
      find "$dir/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
        s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g;'
      find "$dir/res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
      resdirs+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done
done

# R packages that the compiled library classes or the app's sources name
named=$( { grep -rhoa '[A-Za-z0-9_/]*/R\$' "$out/classes" | sed 's/\/R\$$//; s/\//./g'
            grep -rhoE --include='*.java' '[a-z][a-z0-9_]*(\.[a-z][a-z0-9_]*)+\.R\b' "$base/src/main/java" | sed 's/\.R$//'; } | sort -u)
used=()
for p in "${pkgs[@]}"; do
  grep -qxF "$p" <<<"$named" && used+=("$p")
done
extra=$(IFS=:; echo "${used[*]}")

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" ${extra:+--extra-packages "$extra"} -F "$out/resources.ap_"
echo "$sum" > "$stamp"
echo "android-res: R for the app and ${#used[@]} library packages"
