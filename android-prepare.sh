#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AndroidX AARs that Maven copied to target/aars
# onto the class paths, then makes the app's and the libraries' R classes and the resource apk
# that Robolectric reads, with Debian's aapt (packages aapt, android-framework-res, unzip).
set -euo pipefail
work=target/android
rm -rf "$work"
mkdir -p "$work/gen" target/classes target/test-classes
res=()
packages=()
for kind in main test; do
  classes=target/classes
  [ "$kind" = test ] && classes=target/test-classes
  for aar in target/aars/$kind/*.aar; do
    dir=$work/aar/$kind/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt (Android 10) reads neither the <id/> shorthand nor API 31's android:lStar.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar" *\/>/d' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$work/gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
# androidx.core links against the field of the attribute dropped above.
find "$work/gen" -name R.java -exec sed -i -E \
  's/^( *)public static final int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' {} +
javac -nowarn -d target/classes $(find "$work/gen" -name R.java)
