// Stand-in for Amazon GameCircle (game service): where pop-ups would appear.
package com.amazon.ags.api.overlay;

public enum PopUpLocation {
    TOP_CENTER
}
