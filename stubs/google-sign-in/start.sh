#!/usr/bin/env bash
# Starts the stand-in for Google's sign-in service on 127.0.0.1:443 (as root), signing in the user
# given as EMAIL "GIVEN FAMILY". Its certificate is made once into keys/, which git ignores.
set -e
cd "$(dirname "$0")"
if [ ! -f keys/stub.p12 ]; then
	mkdir -p keys
	keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=accounts.google.com \
		-ext san=dns:accounts.google.com,dns:www.googleapis.com -storetype PKCS12 -keystore keys/stub.p12 -storepass changeit
	keytool -exportcert -rfc -alias stub -keystore keys/stub.p12 -storepass changeit -file keys/stub.pem
fi
exec java GoogleSignIn.java "$@"
