#!/bin/sh
# Builds with Maven after unpacking what Maven cannot take as it is served (Bugly's aar).
# ./build.sh runs `mvn -B test`; ./build.sh ARGS runs `mvn -B ARGS`.
set -e
cd "$(dirname "$0")"
if [ ! -f target/aar/bugly/classes.jar ]; then
  mvn -q -B dependency:copy -Dartifact=com.tencent.bugly:crashreport:4.1.9.3:aar -DoutputDirectory=target/aar
  unzip -o -q target/aar/crashreport-4.1.9.3.aar classes.jar -d target/aar/bugly
fi
[ $# -gt 0 ] || set -- test
exec mvn -B "$@"
