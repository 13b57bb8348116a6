/*
 * Builds a message loop manager bound to a given Cef instance.
 */
package at.bestsolution.cef.util;

import at.bestsolution.cef.Cef;

public interface CefMessageLoopManagerFactory {

    CefMessageLoopManager createMessageLoopManager(Cef cefInstance);
}
