#!/bin/sh
# Stand-in for the launcher of the CEF helper process of the native bundle: only marked executable, never started.
