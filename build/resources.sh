#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (their classes into target/classes),
# then links src/main/res with theirs through Debian's aapt: R.java and target/resources.ap_.
set -e
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
packages=com.obtevex.remodio.player.stb:com.google.android.tv.support.remote
res=()
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || true
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # aapt 1 reads <id name="x"/> only in its long form
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    packages="$packages:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
