# Run by the build: links the app's resources with the AARs' through Debian's aapt into R and
# target/app.ap_, unzips the AARs' classes onto the class path, and tells Robolectric where both are.
set -e
cd target
rm -rf aar gen
mkdir -p aar gen classes/com/android/tools
for a in dependency/*.aar; do
  d=aar/$(basename $a .aar)
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  [ -d $d/res ] && res="$res -S $d/res"
done
# Debian's aapt refuses three forms that the newer aapt2 takes.
find aar -path '*/res/*.xml' | xargs sed -i -E 's/<id name=/<item type="id" name=/; s/"@id\//"@+id\//g; s/ format="[^"]*"( name="android:)/\1/g'
m=$(cd ..; pwd)/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $m -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J gen -F app.ap_
javac -d classes $(find gen -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $PWD/app.ap_ $m > classes/com/android/tools/test_config.properties
