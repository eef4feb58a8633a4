#!/usr/bin/env bash
# Passo di build (lo lancia pom.xml): estrae le AAR scaricate da Maven e collega le risorse
# dell'app e delle librerie con aapt v1 di Debian.
#   $1 = cartella target. Scrive:
#   aar-classi/              classi di tutte le AAR (classes.jar e libs/*.jar)
#   generated-sources/r/     le classi R delle librerie (quella dell'app resta src/main/java/.../R.java)
#   resources.ap_            la tabella delle risorse, che Robolectric carica
#   test-classes/com/android/tools/test_config.properties   dove Robolectric trova l'app
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res unzip
fi
radice=$(cd "$(dirname "$0")" && pwd)
dest=$1
classi=$dest/aar-classi
resaar=$dest/aar-res
gen=$dest/generated-sources/r
elenco=$(cd "$dest/aar" && ls *.aar)

# Estrazione, solo quando l'elenco delle AAR cambia.
if [ "$(cat "$dest/aar-estratte.txt" 2>/dev/null)" != "$elenco" ]; then
  rm -rf "$classi" "$resaar" "$dest/aar-tmp"
  mkdir -p "$classi" "$resaar"
  for aar in $elenco; do
    nome=${aar%.aar}
    tmp=$dest/aar-tmp/$nome
    mkdir -p "$tmp"
    unzip -q -o "$dest/aar/$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classi" -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
      cp -r "$tmp/res" "$resaar/$nome"
    fi
    # Solo le librerie con risorse proprie (R.txt non vuoto) hanno una classe R.
    if [ -s "$tmp/R.txt" ]; then
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1 >> "$dest/aar-pacchetti.tmp"
    fi
  done
  # aapt v1 non conosce <id name=".."/> (lo scrive come <item type="id">) ne' android:lStar (API 31).
  find "$resaar" -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[^/>]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"/d' -e 's/android:lStar="[^"]*"//g' {} +
  mv "$dest/aar-pacchetti.tmp" "$dest/aar-pacchetti.txt"
  echo "$elenco" > "$dest/aar-estratte.txt"
fi

# Collegamento: le risorse dell'app per prime, poi quelle delle librerie.
sorgenti=(-S "$radice/src/main/res")
for cartella in "$resaar"/*; do sorgenti+=(-S "$cartella"); done
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f --no-crunch --auto-add-overlay -M "$radice/src/main/AndroidManifest.xml" "${sorgenti[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$dest/resources.ap_" -m -J "$gen" \
  --extra-packages "$(paste -sd: "$dest/aar-pacchetti.txt")"
# La R dell'app e' quella in src/main/java, con i suoi numeri (fissati da res/values/public.xml).
rm "$gen/it/dortalin/gestionesveglie/R.java"
# androidx.core legge ColorStateListItem_android_lStar, tolto sopra: vale come l'lStar della libreria.
sed -i 's/^\( *\)public static final int ColorStateListItem_lStar\( *= *[0-9]*;\)/&\n\1public static final int ColorStateListItem_android_lStar\2/' \
  "$gen/androidx/core/R.java"

mkdir -p "$dest/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$dest/resources.ap_" \
  "$radice/src/main/AndroidManifest.xml" > "$dest/test-classes/com/android/tools/test_config.properties"
