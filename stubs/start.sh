#!/usr/bin/env bash
# Starts the local servers that stand in for the clouds, for runs and tests of SPObjBench on this
# machine, and writes stubs/local.env for them:
#   S3 and minio: S3Proxy (org.gaul:s3proxy, in-memory storage) on http://127.0.0.1:9000
#   Azure:        Azurite's blob service (npm azurite) on http://127.0.0.1:10000/devstoreaccount1
#   Google:       the stand-in stubs/GcsStandIn.java on https://127.0.0.1:443
# Installs what is missing first. Running it again leaves running servers as they are.
# Each server's pid is in stubs/run/NAME.pid: stop one with kill "$(cat stubs/run/NAME.pid)".
set -euo pipefail
cd "$(dirname "$0")"
STUBS=$(pwd)
RUN=$STUBS/run
mkdir -p "$RUN"

S3PROXY_JAR=$RUN/s3proxy-2.6.0-jar-with-dependencies.jar
# Azurite's published development account and key
AZURE_ACCOUNT=devstoreaccount1
AZURE_KEY='Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw=='
STORE_PASS=spobjbench

# Install
if [ ! -x node_modules/.bin/azurite-blob ]; then
  npm ci --no-audit --no-fund
fi
if [ ! -f "$S3PROXY_JAR" ]; then
  mvn -B -q dependency:copy -Dartifact=org.gaul:s3proxy:2.6.0:jar:jar-with-dependencies -DoutputDirectory="$RUN"
fi

# Google: certificate for the stand-in, the JVM's trust store and hosts file, a service-account key
if [ ! -f "$RUN/gcs-truststore.p12" ]; then
  rm -f "$RUN/gcs-server.p12"
  keytool -genkeypair -alias gcs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=storage.googleapis.com \
    -ext SAN=dns:storage.googleapis.com,dns:oauth2.googleapis.com \
    -keystore "$RUN/gcs-server.p12" -storetype PKCS12 -storepass "$STORE_PASS"
  keytool -exportcert -alias gcs -keystore "$RUN/gcs-server.p12" -storepass "$STORE_PASS" -file "$RUN/gcs.crt"
  keytool -importcert -noprompt -alias gcs -file "$RUN/gcs.crt" \
    -keystore "$RUN/gcs-truststore.p12" -storetype PKCS12 -storepass "$STORE_PASS"
fi
echo "127.0.0.1 storage.googleapis.com oauth2.googleapis.com" > "$RUN/hosts"
if [ ! -f "$RUN/google-key.json" ]; then
  node -e '
    const { privateKey } = require("crypto").generateKeyPairSync("rsa", { modulusLength: 2048 });
    console.log(JSON.stringify({ type: "service_account", project_id: "local-project", private_key_id: "local",
      private_key: privateKey.export({ type: "pkcs8", format: "pem" }),
      client_email: "spobjbench@local-project.iam.gserviceaccount.com", client_id: "1",
      token_uri: "https://oauth2.googleapis.com/token" }));' > "$RUN/google-key.json"
fi

# Azure: an account SAS for the blob service, valid for a day
AZURE_SAS=$(node -e '
  const [account, key] = process.argv.slice(1);
  const expiry = new Date(Date.now() + 86400000).toISOString().replace(/\.\d+Z$/, "Z");
  const toSign = [account, "racwdl", "b", "sco", "", expiry, "", "", "2019-02-02", ""].join("\n");
  const sig = require("crypto").createHmac("sha256", Buffer.from(key, "base64")).update(toSign).digest("base64");
  console.log("sv=2019-02-02&ss=b&srt=sco&sp=racwdl&se=" + expiry + "&sig=" + encodeURIComponent(sig));' \
  "$AZURE_ACCOUNT" "$AZURE_KEY")

# start NAME PORT COMMAND...: starts COMMAND in the background unless NAME is running already
start() {
  local name=$1 port=$2
  shift 2
  if [ -f "$RUN/$name.pid" ] && kill -0 "$(cat "$RUN/$name.pid")" 2>/dev/null; then
    echo "$name is running already (pid $(cat "$RUN/$name.pid"))"
    return
  fi
  setsid "$@" > "$RUN/$name.log" 2>&1 < /dev/null &
  echo $! > "$RUN/$name.pid"
  for _ in $(seq 120); do
    if (exec 3<> "/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
      echo "$name started on port $port (pid $(cat "$RUN/$name.pid"))"
      return
    fi
    sleep 0.5
  done
  echo "ERROR: $name did not answer on port $port; see $RUN/$name.log" >&2
  exit 1
}

# S3Proxy logs each request at debug level, so tests can see which requests reached it
LOG_LEVEL=debug start s3proxy 9000 java -jar "$S3PROXY_JAR" --properties "$STUBS/s3proxy.properties"
start azurite 10000 node_modules/.bin/azurite-blob --blobHost 127.0.0.1 --blobPort 10000 \
  --inMemoryPersistence --silent
start gcs 443 java "$STUBS/GcsStandIn.java" 443 "$RUN/gcs-server.p12" "$STORE_PASS" "$RUN/gcs-data"

cat > local.env <<EOF
export S3_ENDPOINT=http://127.0.0.1:9000
export S3_USER=local-identity
export S3_PASS=local-credential
export S3_LOG=$RUN/s3proxy.log
export AZURE_ENDPOINT=http://127.0.0.1:10000/$AZURE_ACCOUNT
export AZURE_SAS='$AZURE_SAS'
export GOOGLE_KEY_FILE=$RUN/google-key.json
export GOOGLE_DATA_DIR=$RUN/gcs-data
export GOOGLE_JAVA_OPTS='-Djdk.net.hosts.file=$RUN/hosts -Djavax.net.ssl.trustStore=$RUN/gcs-truststore.p12 -Djavax.net.ssl.trustStorePassword=$STORE_PASS'
EOF
echo "Wrote $STUBS/local.env"
