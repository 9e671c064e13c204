// Stand-in for the Braze SDK's signal that a listener leaves a callback to the default handling.
package com.braze.support;

public class BrazeFunctionNotImplemented extends Exception {
}
