// Stand-in for Tapjoy's action request (com.tapjoy.TJActionRequest), passed to the placement listener.
package com.tapjoy;

public interface TJActionRequest {
}
