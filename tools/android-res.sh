#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path
# (unzips classes.jar and libs/*.jar into target/classes, or target/test-classes for test AARs)
# and runs aapt over the app's res/ plus every AAR's res/. Gives R.java for the app, for each
# library package and for $EXTRA_PKGS, R2.java for $R2_PKGS, and target/resources.ap_ (the
# binary resource apk that Robolectric loads).
# usage: android-res.sh <basedir> <build dir>
set -euo pipefail
BASE=$1; T=$2
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_PKGS=${EXTRA_PKGS:-yo.lib:rs.lib}   # more packages that get an R, ':'-separated
R2_PKGS=${R2_PKGS:-yo.lib}         # packages that also get R2 (ButterKnife-style copy of R), ':'-separated
command -v "$AAPT" >/dev/null || { echo "android-res.sh: no aapt; apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-res.sh: no $FW; apt-get install -y android-framework-res" >&2; exit 1; }

GEN=$T/generated-sources/r
rm -rf "$T/aar" "$GEN"; mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes"   # aapt -J needs an existing dir

unpack() {   # $1 = folder of .aar files, $2 = where their classes go
  local f n d j
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    n=$(basename "$f" .aar); d=$T/aar/$n
    mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi   # no `[ ] && cmd` as a function's last line under set -e
    done
  done
}
unpack "$T/aar-main" "$T/classes"
unpack "$T/aar-test" "$T/test-classes"

# every AAR with a res/ folder is an overlay; every AAR whose R.txt is not empty needs an R class
RES=(); PKGS=$EXTRA_PKGS
for d in "$T"/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
PKGS=$(tr ':' '\n' <<<"$PKGS" | sed '/^$/d' | sort -u | paste -sd: -)   # two AARs share android.support.graphics.drawable

ASSETS=(); if [ -d "$BASE/src/main/assets" ]; then ASSETS=(-A "$BASE/src/main/assets"); fi
# the app's res/ first: with several -S, the first match wins
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES[@]}" "${ASSETS[@]}" \
  -I "$FW" \
  -J "$GEN" --extra-packages "$PKGS" \
  -F "$T/resources.ap_"

for p in ${R2_PKGS//:/ }; do
  r=$GEN/${p//.//}/R.java
  sed 's/^public final class R {/public final class R2 {/' "$r" > "${r%R.java}R2.java"
done
echo "android-res.sh: $(find "$GEN" -name 'R*.java' | wc -l) R/R2 classes, $T/resources.ap_"
