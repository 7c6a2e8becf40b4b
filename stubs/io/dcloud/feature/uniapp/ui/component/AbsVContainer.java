package io.dcloud.feature.uniapp.ui.component;

/** Stand-in for the uni-app SDK's parent container of a component (the host program). */
public class AbsVContainer {
}
