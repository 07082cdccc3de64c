// Stand-in for Tapjoy's event error; it only carries a message, and the stand-in never reports one.
package com.tapjoy;

public class TJError {
    public String message;
}
