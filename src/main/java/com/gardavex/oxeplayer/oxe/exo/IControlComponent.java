package com.gardavex.oxeplayer.oxe.exo;

import android.view.View;
import android.view.animation.Animation;

/**
 * A view that a hosting player adds to its controller: the player hands in its ControlWrapper and
 * reports its states to the component.
 */
public interface IControlComponent {

    /**
     * Gives the component the player's handle, through which it calls back into the player.
     */
    void attach(ControlWrapper controlWrapper);

    View getView();

    void onVisibilityChanged(boolean isVisible, Animation anim);

    void onPlayStateChanged(int playState);

    void onPlayerStateChanged(int playerState);

    void setProgress(int duration, int position);

    void onLockStateChanged(boolean isLocked);
}
