// Stand-in for Amazon GameCircle (game service): the pop-up preference; disable() records it.
package com.amazon.ags.html5.overlay;

public enum PopUpPrefs {
    INSTANCE;

    private volatile boolean mEnabled = true;

    public void disable() {
        mEnabled = false;
    }
}
