#!/usr/bin/env bash
# Starts stubs/StubServer.java, the stand-in for the product's update and site servers, on
# 127.0.0.1:443, serving FOLDER (default stubs/www). Once, it first makes with keytool the server's
# certificate for the names in stubs/hosts and the trust store that pom.xml gives the app's JVM.
set -eu
cd "$(dirname "$0")/.."
s=target/stub
if [ ! -f $s/trust.p12 ]; then
  mkdir -p $s
  names=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (i > 2 ? "," : ""), $i }' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg RSA -dname CN=localhost -validity 3650 -ext "SAN=$names" \
    -keystore $s/server.p12 -storepass changeit
  keytool -exportcert -alias stub -keystore $s/server.p12 -storepass changeit -file $s/stub.crt
  keytool -importcert -noprompt -alias stub -file $s/stub.crt -keystore $s/trust.p12 -storepass changeit
fi
exec java stubs/StubServer.java "${1:-stubs/www}" $s/server.p12 changeit
