/*
 * Open states of a serial port, each with its integer code 0 or 1.
 */
package com.ixlevan.uniplugin.serialport.service;

public enum SPState {
    Close(0),
    Opened(1);

    private final int state;

    SPState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
