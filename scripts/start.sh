#!/bin/sh
# The app's start command: the server stand-in, then MainActivity under Robolectric, then the
# user's steps; what is on screen after each step goes to the output folder (default target/start).
#   scripts/start.sh [-o DIR] [-f STEPS_FILE] [STEP ...]
# Steps (one an argument or a line of the file):
#   tap ID_OR_TEXT | type ID_OR_TEXT TEXT | drag ID_OR_TEXT DX DY | back | key NAME | wait MS | wifi on|off
#   | toy ARGS
set -e
cd "$(dirname "$0")/.."
out=target/start
steps=
while getopts o:f: opt; do
  case $opt in
    o) out=$OPTARG ;;
    f) steps=$(cat "$OPTARG") ;;
    *) exit 2 ;;
  esac
done
shift $((OPTIND - 1))
for step in "$@"; do
  steps="$steps
$step"
done
mvn -q test -Dtest=start.StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.out="$out" -Dstart.steps="$steps"
echo "screens: $out"
