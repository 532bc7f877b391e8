#!/bin/sh
# Stand-in for the USB token (a device): Debian's softhsm2, a software PKCS#11 token, linked at
# the first library path that emas.sign.MACStore tries. Needs softhsm2 installed, and root.
set -e
dir=/usr/lib/WatchData/dalveTix_3.4.3/lib
mkdir -p "$dir"
ln -sf /usr/lib/softhsm/libsofthsm2.so "$dir/libwdpkcs_dalveTix_343.so"
