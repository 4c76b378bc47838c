#!/usr/bin/env bash
# Host start: builds the tree, then runs one program under Robolectric with the stand-ins of stubs/.
#   bash stubs/start.sh phone    the phone app (IntroActivity)
#   bash stubs/start.sh player   the REMODIO test player (AudioMainActivity)
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath </dev/null >&2
opens=$(sed -n 's#.*<jvm.opens>\(.*\)</jvm.opens>.*#\1#p' pom.xml)
PATH="$PWD/stubs/host/bin:$PATH" PHONE_ROOT="$PWD/target/phone-root" exec java $JAVA_OPTS $opens \
  -Drobolectric.usePreinstrumentedJars=false -Drobolectric.bindRealServices=true \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.priralio.alonelisten.host.Start "${1:-phone}"
