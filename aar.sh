#!/bin/sh
# Run by the Maven build (generate-sources). Unpacks the AARs that copy-dependencies put in
# target/aar, puts their classes on the class path (androidx.test:monitor on the test one only),
# and links their resources with the app's through Debian's aapt: R.java and target/resources.ap_.
set -e
t=target
S= P=
for a in $t/aar/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  case $a in */monitor-*) c=$t/test-classes ;; *) c=$t/classes ;; esac
  unzip -qo "$d/classes.jar" -d "$c"
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  --extra-packages "${P#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
