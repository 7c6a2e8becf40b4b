package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/**
 * Stand-in for the uni-app SDK's component base (the host program, not served by any registry).
 * The host constructs the component and then calls createView to make its host view.
 */
public abstract class UniComponent {
    private final UniSDKInstance instance;
    private View hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this.instance = instance;
    }

    public Context getContext() {
        return instance.getContext();
    }

    protected abstract View initComponentHostView(Context context);

    public void createView() {
        hostView = initComponentHostView(getContext());
    }

    public View getHostView() {
        return hostView;
    }
}
