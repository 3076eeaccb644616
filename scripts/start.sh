#!/bin/sh
# The app's start command: the server stand-in, then MainActivity under Robolectric, then the
# user's steps; what is on screen after each step goes to the output folder (default target/start).
#   scripts/start.sh [-o DIR] [-f STEPS_FILE] [-l LANGUAGE] [STEP ...]
# -l sets the phone's language (a language tag, e.g. de or de-DE; default en-US).
# Steps (one an argument or a line of the file):
#   tap ID_OR_TEXT | type ID_OR_TEXT TEXT | drag ID_OR_TEXT DX DY | back | key NAME | wait MS | wifi on|off
#   | toy ARGS
set -e
cd "$(dirname "$0")/.."
out=target/start
steps=
language=
while getopts o:f:l: opt; do
  case $opt in
    o) out=$OPTARG ;;
    f) steps=$(cat "$OPTARG") ;;
    l) language=$OPTARG ;;
    *) exit 2 ;;
  esac
done
shift $((OPTIND - 1))
for step in "$@"; do
  steps="$steps
$step"
done
mvn -q test -Dtest=start.StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.out="$out" -Dstart.language="$language" -Dstart.steps="$steps"
echo "screens: $out"
