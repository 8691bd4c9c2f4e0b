#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes, their resources beside),
# runs Debian's aapt over the app's and the AARs' resources to make R and target/resources.ap_, and makes the
# stand-in server's certificate and the hosts file that points the app's hosts at it; copies the assets and brings the
# chart library from the npm registry.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
ip=${2:-127.0.0.1}
mkdir -p $t/classes $t/aar-classes $t/generated-sources/r $t/aar-unpacked $t/stub
res_args=() pkgs=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/aar-classes
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/aar-classes; done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
cp -r $t/aar-classes/. $t/classes/
# assets: the app's own and the AARs' (the date picker's fonts), plus the chart library the mileage report's page loads, from the npm registry
mkdir -p $t/assets && cp -r src/main/assets/. $t/assets/
for dir in $t/aar-unpacked/*/; do [ ! -d "$dir/assets" ] || cp -r "$dir/assets/." $t/assets/; done
if [ ! -f $t/assets/fusioncharts.js ]; then
  (cd $t && npm pack fusioncharts@4.2.2 --silent >/dev/null && tar xzf fusioncharts-4.2.2.tgz package/fusioncharts.js \
    && mv package/fusioncharts.js assets/ && rm -rf package fusioncharts-4.2.2.tgz) || echo "warning: fusioncharts.js not fetched"
fi
extra=$(IFS=:; echo "abbi.io.abbisdk:${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_

# the stand-in server: a certificate for the app's hosts, and a hosts file naming them at $ip
hosts=$(grep -rhoE 'https?://[A-Za-z0-9.-]+\.example' src stubs 2>/dev/null | sed 's|.*://||' | sort -u)
hosts="$hosts $(for h in assets stats rtapi dtapi; do for e in qa staging QA STAGING; do echo $e-$h.tourkit.example; done; done)"
{ for h in $hosts; do echo "$ip $h"; done; echo "127.0.0.1 localhost"; } > $t/stub/hosts.new
if ! cmp -s $t/stub/hosts.new $t/stub/cert-hosts || [ ! -f $t/stub/truststore.p12 ]; then
  cp $t/stub/hosts.new $t/stub/cert-hosts
  rm -f $t/stub/server.p12 $t/stub/truststore.p12
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub.example \
    -ext "san=${san%,}" -storetype PKCS12 \
    -keystore $t/stub/server.p12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore $t/stub/server.p12 -storepass changeit -file $t/stub/server.cer >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file $t/stub/server.cer -storetype PKCS12 \
    -keystore $t/stub/truststore.p12 -storepass changeit >/dev/null 2>&1
fi
mv $t/stub/hosts.new $t/stub/hosts
