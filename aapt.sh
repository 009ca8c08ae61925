# Puts the AARs' classes into target/classes and builds the resources Robolectric loads (app.ap_),
# with an R for each AAR. A public.xml made from the app's hand-written R.java pins its ids.
set -e
rm -rf target/res target/gen
mkdir -p target/classes target/gen
cp -r src/main/res target/res
awk 'BEGIN {print "<resources>"} /static final class/ {t = $5} / = / {n = $4; if (t == "style") gsub("_", ".", n)
    printf "<public type=\"%s\" name=\"%s\" id=\"0x%x\"/>\n", t, n, $6; if (t == "id") print "<item type=\"id\" name=\"" n "\"/>"}
    END {print "</resources>"}' src/main/java/xyz/allevel/sms/R.java > target/res/values/public.xml
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    mkdir -p $dir
    (cd $dir && jar xf ../${aar##*/})
    if [ -f $dir/classes.jar ]; then (cd target/classes && jar xf ../../$dir/classes.jar); fi
    if [ -d $dir/res ]; then res="$res -S $dir/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S target/res $res -m -J target/gen \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ --extra-packages ${pkgs#:}
rm target/gen/xyz/allevel/sms/R.java
javac -nowarn -d target/classes $(find target/gen -name R.java)
