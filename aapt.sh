# Called by the build with every AAR's path: unpacks their classes into target/classes,
# links the resources with aapt into target/app.ap_ and compiles each package's R.
set -e
mkdir -p target/aar target/gen target/classes
res= packages=
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d target/classes
  [ ! -d "$dir/res" ] || res="$res -S $dir/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -J target/gen -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "${packages#:}" -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_
javac -nowarn -d target/classes $(find target/gen -name R.java)
