#!/bin/sh
# Starts the sample content server from stubs/content on port 8000, then the app's launcher under
# Robolectric with a library link (default: the sample library.json); prints the texts on screen
# and saves the screen as target/screenshot.png.
cd "$(dirname "$0")"
python3 -m http.server 8000 --directory stubs/content >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -Dlink="${1:-http://localhost:8000/library.json}"
