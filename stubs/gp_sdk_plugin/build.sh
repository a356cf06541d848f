#!/bin/sh
# Makes src/main/assets/gp_sdk_plugin.apk, the stand-in channel plugin, from this folder: the entry
# class as Java 8 bytecode, dexed by dx (from dexmaker's dalvik-dx), packed by aapt with the config
# and the dex under each name the config gives. Run after the build (it needs target/classes).
set -e
here=$(cd "$(dirname "$0")" && pwd)
top=$(cd "$here/../.." && pwd)
work=$(mktemp -d)
android=$(find ~/.m2/repository/org/robolectric/android-all -name 'android-all-15-robolectric-14663667-2.jar')
dx=$(find ~/.m2/repository/com/jakewharton/android/repackaged/dalvik-dx -name 'dalvik-dx-*.jar' | head -n 1)
javac --release 8 -nowarn -cp "$top/target/classes:$android" -d "$work/classes" "$here"/com/veltevio/sdk/channel/*.java
java -cp "$dx" com.android.dx.command.Main --dex --output="$work/classes/entry.dex" "$work/classes"
aapt package -f -M "$here/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$work/plugin.apk"
cp "$here/gp_sdk_plugin_config.json" "$work/"
for name in $(sed -n 's/.*"name": "\([^"]*\)".*/\1/p' "$here/gp_sdk_plugin_config.json"); do cp "$work/classes/entry.dex" "$work/$name"; done
(cd "$work" && aapt add plugin.apk gp_sdk_plugin_config.json *.dex >/dev/null)
cp "$work/plugin.apk" "$top/src/main/assets/gp_sdk_plugin.apk"
rm -rf "$work"
