// Stand-in for the maker's ad library (com.dallavan.core): exit confirmation callback.
package com.dallavan.core;

public interface OnExitListener {
    void onExit();
}
