package com.gardavex.oxeplayer.oxe.exo;

/**
 * The hosting player's handle that it hands to its control components through
 * {@link IControlComponent#attach}: the player lies outside this project and implements these calls.
 */
public abstract class ControlWrapper {

    /**
     * These are queries and commands on the hosting player, and every component receives the same
     * handle through attach.
     */
    public abstract boolean isFullScreen();

    public abstract void stopFullScreen();

    public abstract void setScreenScaleType(int screenScaleType);

    public abstract void start();

    public abstract void pause();

    /** Shows the player's controls. */
    public abstract void show();

    /** Hides the player's controls. */
    public abstract void hide();

    public abstract boolean hasCutout();

    public abstract int getCutoutHeight();
}
