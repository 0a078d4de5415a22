#!/usr/bin/env bash
# 1. unpacks every AAR that maven-dependency-plugin copied to target/aar-files into target/aars/<name>/
#    and rewrites the few aapt2-only forms in their res/ for aapt 1
# 2. puts the classes of every AAR (classes.jar, libs/*.jar) into target/aar-classes (kotlinc, via an explicit
#    class path) and target/classes (javac, surefire)
# 3. merges the AARs' assets/ and the app's into target/merged-assets
# 4. aapt 1: R.java for the app package (+ extra app packages), the packaged resources target/resources.ap_,
#    and for every AAR with resources an R.java holding only its own symbols (from its R.txt)
# usage: android-res.sh <basedir> <builddir> <framework-res.apk> [extra app packages, ':'-separated]
set -euo pipefail
base=$1; build=$2; fw=$3; extra_app=${4:-}
aar_files=$build/aar-files
aars=$build/aars
aar_classes=$build/aar-classes   # for kotlinc (explicit class path entry)
classes=$build/classes           # for javac and surefire
out=$build/generated-sources/r
manifest=$base/src/main/AndroidManifest.xml

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }

# AAR res/ is written for aapt2; rewrite the two forms aapt 1 rejects:
#  <id name="x"/>                          -> <item type="id" name="x"/>
#  <attr format="float" name="android:x"/>  -> <attr name="android:x"/>  (android attrs can't be re-declared)
fix_res_for_aapt1() {
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name=#<item type="id" name=#g' -e 's#</id>#</item>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  #  forward references "@id/x" in layouts (x declared further down) -> "@+id/x"
  find "$1/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

# support-library names -> androidx / material (the more specific ones first)
support_to_androidx=(
  android/support/annotation/=androidx/annotation/
  android/support/design/widget/CoordinatorLayout=androidx/coordinatorlayout/widget/CoordinatorLayout
  android/support/design/widget/FloatingActionButton=com/google/android/material/floatingactionbutton/FloatingActionButton
  android/support/design/widget/Snackbar=com/google/android/material/snackbar/Snackbar
  android/support/design/widget/TabLayout=com/google/android/material/tabs/TabLayout
  android/support/v4/content/ContextCompat=androidx/core/content/ContextCompat
  android/support/v4/graphics/drawable/DrawableCompat=androidx/core/graphics/drawable/DrawableCompat
  android/support/v4/view/animation/LinearOutSlowInInterpolator=androidx/interpolator/view/animation/LinearOutSlowInInterpolator
  android/support/v4/view/ViewPager=androidx/viewpager/widget/ViewPager
  android/support/v4/view/=androidx/core/view/
  android/support/v7/content/res/AppCompatResources=androidx/appcompat/content/res/AppCompatResources
  android/support/v7/widget/PopupMenu=androidx/appcompat/widget/PopupMenu
)

# unzip exits 11 when an -x pattern matched nothing: not an error here
unz() { local z=$1 dest=$2; shift 2; unzip -qq -o "$z" -d "$dest" "$@" >/dev/null 2>&1 || [ $? -eq 11 ]; }

mkdir -p "$aars" "$aar_classes" "$classes"
for f in "$aar_files"/*.aar; do
  [ -e "$f" ] || continue
  d=$aars/$(basename "$f" .aar)
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ] || [ "$0" -nt "$d" ]; then   # a changed script unpacks again
    rm -rf "$d"; mkdir -p "$d"
    unz "$f" "$d" -x 'jni/*'
    fix_res_for_aapt1 "$d"
    # ahbottomnavigation 2.2.0 (the newest served) is built on the support library: its class
    # references are mapped onto androidx and material, which this build has
    case $(basename "$d") in ahbottomnavigation-*)
      java "$base/tools/RelocateKotlinPlugin.java" "$d/classes.jar" "$d/classes.jar.mapped" "${support_to_androidx[@]}"
      mv "$d/classes.jar.mapped" "$d/classes.jar";;
    esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      # library R classes are regenerated below; the jar manifest is not wanted
      unz "$j" "$aar_classes" -x 'META-INF/MANIFEST.MF' '*/R.class' '*/R$*.class'
    done
    touch "$aar_classes/.updated"
  fi
done
# same classes into target/classes (javac and surefire class paths), after a clean or an AAR change
if [ ! -f "$classes/.aar-classes" ] || [ "$aar_classes/.updated" -nt "$classes/.aar-classes" ]; then
  cp -a "$aar_classes/." "$classes/"
  touch "$classes/.aar-classes"
fi

res_args=()
[ -d "$base/src/main/res" ] && res_args+=(-S "$base/src/main/res")   # app first: leftmost -S wins
libs=()   # "<package> <R.txt>" of every library with resources
for d in "$aars"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && libs+=("$p $d/R.txt")
  fi
done

# merged assets: every AAR's assets/ (e.g. threetenabp's TZDB.dat), then the app's own on top
assets=$build/merged-assets
rm -rf "$assets"; mkdir -p "$assets"
for d in "$aars"/*/assets; do [ -d "$d" ] && cp -a "$d/." "$assets/"; done
[ -d "$base/src/main/assets" ] && cp -a "$base/src/main/assets/." "$assets/"
asset_args=(-A "$assets")
extra_args=()
[ -n "$extra_app" ] && extra_args+=(--extra-packages "$extra_app")

rm -rf "$out" "$build/r-txt"; mkdir -p "$out" "$build/r-txt"
(set -x
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$fw" "${res_args[@]}" "${asset_args[@]}" \
  -J "$out" "${extra_args[@]}" --output-text-symbols "$build/r-txt" \
  -F "$build/resources.ap_")

# library R classes: only the library's own symbols (its R.txt), with the ids of the final table
# (aapt's --extra-packages would copy the whole table into every library's R: ~2 MB of source each)
for l in "${libs[@]}"; do
  pkg=${l%% *}; rtxt=${l#* }
  dir=$out/${pkg//.//}
  [ -f "$dir/R.java" ] && continue            # an app package: aapt wrote it already
  if [ -f "$base/src/main/java/${pkg//.//}/R.java" ]; then
    echo "android-res.sh: src/main/java/${pkg//.//}/R.java exists: not generating R for $pkg (its ids will not match resources.ap_)" >&2
    continue
  fi
  mkdir -p "$dir"
  awk -v pkg="$pkg" '
    NR == FNR { full[$2 " " $3] = $0; next }
    {
      k = $2 " " $3
      if (!(k in full) || (k in seen)) next
      seen[k] = 1
      n = split(full[k], f, " ")
      val = f[4]; for (i = 5; i <= n; i++) val = val " " f[i]
      if (!($2 in body)) types[++nt] = $2
      body[$2] = body[$2] "    public static final " f[1] " " f[3] " = " val ";\n"
    }
    END {
      print "/* generated from the library R.txt and the app R.txt: do not edit */"
      print "package " pkg ";"
      print "public final class R {"
      for (i = 1; i <= nt; i++) print "  public static final class " types[i] " {\n" body[types[i]] "  }"
      print "}"
    }' "$build/r-txt/R.txt" "$rtxt" > "$dir/R.java"
done
