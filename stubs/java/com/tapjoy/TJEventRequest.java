// Stand-in for Tapjoy's event action request; it holds nothing, and the stand-in never makes one.
package com.tapjoy;

public class TJEventRequest {
}
