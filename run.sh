#!/usr/bin/env bash
# Runs the app as a device would: starts the stand-in site (unless it runs already), then the app in
# Robolectric, its host here (AppHost). Each Enter runs the jobs that the app left pending again.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
  nohup java stubs/news-site/NewsSite.java > target/news-site.log 2>&1 &
  for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 1; done
fi
exec java -Drobolectric.usePreinstrumentedJars=false -Dfile.encoding=UTF-8 \
  -Djdk.net.hosts.file=stubs/news-site/hosts \
  -Djavax.net.ssl.trustStore=target/news-site.p12 -Djavax.net.ssl.trustStorePassword=news-site \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore com.talsaren.news.AppHost
