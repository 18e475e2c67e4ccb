#!/bin/sh
# Run by the build: fetches the AARs in aars.txt (Maven can't resolve their dependencies), puts their
# classes in target/classes, packages all resources with aapt into target/app.apk and compiles the
# libraries' R classes (the app's own R is given).
set -e
mkdir -p target/classes && cd target
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>a</groupId><artifactId>a</artifactId><version>1</version><dependencies>'
  sed 's#\(.*\):\(.*\):\(.*\)#<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>#' ../aars.txt
  echo '</dependencies></project>'; } > aars.xml
mvn -q -f aars.xml dependency:copy-dependencies -DoutputDirectory=aar
for a in aar/*.aar; do unzip -qo $a -d ${a%.aar}; unzip -qo ${a%.aar}/classes.jar -d classes; done
# Debian's aapt (Android 10) takes <id> only as <item type="id">, and lacks android:lStar (API 31),
# which becomes a local attribute under the same styleable field name.
sed -i 's#<id name=#<item type="id" name=#; s#"android:lStar"#"android_lStar" format="float"#' aar/*/res/values/values.xml
mkdir -p gen && aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $(for r in aar/*/res; do echo -S $r; done) \
  --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:) -J gen -F app.apk
javac -nowarn -d classes $(find gen -name R.java ! -path '*/bravolix/*')
