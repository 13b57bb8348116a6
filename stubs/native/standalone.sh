#!/bin/sh
# Stand-in launcher of the native browser process of the CEF native bundle: runs the stand-in process,
# a Java source file, from the extraction directory that ProcessCef passes as $1.
exec java --source 11 "$1/cef-fx.native-standalone"
