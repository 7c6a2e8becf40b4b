package io.dcloud.feature.uniapp.ui.action;

/** Stand-in for the uni-app SDK's component data (the host program): the host hands it on. */
public class AbsComponentData {
}
