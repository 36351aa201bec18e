#!/bin/bash
# Starts the program here on the stand-ins: the web server stand-in (stubs/www on port 8000) and
# the virtual card readers (stubs/readers). The argument 1 opens the debug window.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package
python3 -m http.server 8000 --directory stubs/www >/dev/null 2>&1 &
trap 'kill $!' EXIT
java -Djava.security.properties=stubs/virtual.security -Djavax.smartcardio.TerminalFactory.DefaultType=Virtual \
    -cp 'target/classes:target/test-classes:target/lib/*' gui.Main "$@"
