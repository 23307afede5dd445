#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): explodes the AARs that
# dependency:copy-dependencies put in <aars>/main and <aars>/test, makes sk.garrizo.noname.R (and the
# R classes of the AARs' packages) and the resource apk with Debian's aapt 1, and unpacks each AAR's
# classes.jar where javac (target/classes) and surefire (target/test-classes) look.
# Usage: aapt.sh <aars> <framework-res.apk> <resource apk> <target>
set -euo pipefail
aars=$1; framework=$2; apk=$3; target=$4
base=$(cd "$(dirname "$0")/.." && pwd)

for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
    [ -e "$aar" ] || continue
    mkdir -p "${aar%.aar}"
    unzip -q -o "$aar" -d "${aar%.aar}"
done

res_args=(); packages=()
for dir in "$aars"/main/*/; do
    dir=${dir%/}
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    # support-compat's resources clash with androidx.core's; its R class still comes from
    # --extra-packages.
    if [ -d "$dir/res" ] && [[ $(basename "$dir") != com.android.support.support-compat-* ]]; then
        rm -rf "$dir/res-aapt"
        cp -r "$dir/res" "$dir/res-aapt"
        # aapt 1 refuses <id name=.../>; it reads ids as <item type="id" name=.../>.
        { grep -rl '<id ' "$dir/res-aapt" || true; } | xargs -r sed -i 's/<id \(name="[^"]*"\)[^>]*\/>/<item type="id" \1\/>/g'
        res_args+=(-S "$dir/res-aapt")
    fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$apk" --output-text-symbols "$target"

# The support library's classes go first, so that androidx's copies of the classes both hold win.
unpack() {
    local into=$1; shift
    mkdir -p "$into"
    for jar in "$@"; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$into"
    done
    return 0
}
unpack "$target/classes" "$aars"/main/com.android.support.*/classes.jar "$aars"/main/android.arch.*/classes.jar
unpack "$target/classes" "$aars"/main/androidx.*/classes.jar "$aars"/main/com.github.*/classes.jar
unpack "$target/test-classes" "$aars"/test/*/classes.jar
