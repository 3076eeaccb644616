#!/bin/sh
# The toy-side example host: the server stand-in, then the toy's code under Robolectric (the host
# stubs/toyhost plays the toy's program), then one job on the input given; prints the result, the
# toy's log goes to target/toyhost/log.txt.
#   scripts/toyhost.sh message '{"OP":11}'         a message from the phone, and the toy's answers
#   scripts/toyhost.sh activity hello              a pack activity by handle, run to its end
#   scripts/toyhost.sh alarm alarm.wake 07:30      an alarm scheduled, then fired at its time
#   scripts/toyhost.sh pack 101                    a content pack synced and downloaded
#   scripts/toyhost.sh sound hello                 a pack sound played
#   scripts/toyhost.sh wifi Home secret12          a Wi-Fi network joined
#   scripts/toyhost.sh avs CODE                    the voice-service link redeemed
set -e
cd "$(dirname "$0")/.."
if [ $# -lt 2 ]; then
  sed -n '5,11p' "$0" | cut -c3-
  exit 2
fi
job=$1
shift
mvn -q test -Dtest=toyhost.ToyHostRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Dtoyhost.job="$job" -Dtoyhost.input="$(printf '%s\n' "$@")"
