/*
 * run() reads the registration asset, builds each plug-in with create() and keeps it in plugins by
 * name. For each scripted call, invoke() picks a method by reflection and passes it converted data
 * and printing callbacks. answerPermissionRequest() then replies to any new permission request,
 * and the main looper is pumped for the call's wait time. All output goes through print(), which
 * is synchronized, so lines from background threads never interleave. A call naming an
 * unregistered plug-in gets a null from the map and fails in invoke() with NullPointerException.
 */
package priritia.PbJianshenapp.com;

import android.app.Activity;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the uni-app host's part under Robolectric. It opens an Activity, creates every
 * plug-in that assets/dcloud_uniplugins.json names, and runs the calls of the JSON file named by
 * -Dcalls: [{"plugin": "...", "method": "...", "args": [...], "wait": ms}]. Each callback answer,
 * return value and global event is printed as one line of JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    /**
     * Plug-ins by registered name; a repeated name keeps the one created last.
     */
    private final Map<String, Object> plugins = new HashMap<>();
    /**
     * Compared by identity, because the shadow keeps returning the latest request; this way each
     * request is answered only once.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        JSONObject registration;
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            // Plug-ins are grouped as nativePlugins[].plugins[], each entry with name, class and
            // type fields.
            registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Object group : registration.getJSONArray("nativePlugins")) {
            for (Object item : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) item;
                plugins.put(plugin.getString("name"), create(activity, content, plugin));
            }
        }
        // -Dcalls is required: without it Paths.get receives null and throws.
        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
        for (Object item : calls) {
            JSONObject call = (JSONObject) item;
            // "callbacks" is optional; getInteger gives null when it is absent, and invoke() then
            // chooses by data count alone.
            invoke(call.getString("plugin"), call.getString("method"), call.getJSONArray("args"), call.getInteger("callbacks"));
            // Checked right after the call, so a request the call made is answered before the wait
            // starts.
            answerPermissionRequest(activity);
            long end = System.currentTimeMillis() + call.getLongValue("wait");
            // A do-while, so the looper runs at least once even when "wait" is missing
            // (getLongValue gives 0). A wait of 500 means about 50 turns of 10 ms.
            do {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            } while (System.currentTimeMillis() < end);
        }
    }

    /** Hands a permission request's result, as the system gives it, back to the modules. */
    private void answerPermissionRequest(Activity activity) {
        // Each permission's result is whatever the shadow app currently holds, granted or denied.
        // Only UniModule plug-ins are told; components and plain Weex modules are not.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return;
        }
        answeredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        for (Object plugin : plugins.values()) {
            if (plugin instanceof UniModule) {
                ((UniModule) plugin).onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
    }

    /**
     * Each plug-in gets its own UniSDKInstance on the activity. A component is built through its
     * three-argument constructor with an empty container and empty data; its host view is created
     * and stacked into the content frame. Any other plug-in needs a public no-arg constructor. A
     * module that is not a UniModule must be a DestroyableModule, or the cast throws
     * ClassCastException. Such a module gets an instance whose global events are printed.
     */
    private Object create(Activity activity, FrameLayout content, JSONObject plugin) throws Exception {
        final String name = plugin.getString("name");
        Class<?> type = Class.forName(plugin.getString("class"));
        UniSDKInstance uniInstance = new UniSDKInstance(activity);
        if ("component".equals(plugin.getString("type"))) {
            UniComponent component = (UniComponent) type
                    .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                    .newInstance(uniInstance, new AbsVContainer(), new AbsComponentData());
            component.createView();
            content.addView(component.getHostView());
            return component;
        }
        Object module = type.getConstructor().newInstance();
        if (module instanceof UniModule) {
            ((UniModule) module).mUniSDKInstance = uniInstance;
            ((UniModule) module).mWXSDKInstance = uniInstance;
        } else {
            ((WXSDKEngine.DestroyableModule) module).mWXSDKInstance = new WXSDKInstance(activity) {
                @Override
                public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                    print(name, "event", eventName, "data", params);
                }
            };
        }
        return module;
    }

    /** Same-named methods with as many data arguments: the one with the fewest callbacks, unless the call gives "callbacks". */
    private void invoke(String pluginName, String methodName, JSONArray args, Integer callbackCount) throws Exception {
        Object plugin = plugins.get(pluginName);
        int dataCount = args == null ? 0 : args.size();
        Method[] methods = plugin.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparingInt(Method::getParameterCount));
        for (Method method : methods) {
            if (!method.getName().equals(methodName)
                    || (!method.isAnnotationPresent(UniJSMethod.class) && !method.isAnnotationPresent(JSMethod.class))) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int data = 0;
            int callbacks = 0;
            // Callback parameters get printing callbacks numbered in order. Any other parameter
            // takes the next data arg, converted to its generic type. A parameter beyond the given
            // data still advances data, so the method is rejected below; the loop stops as soon as
            // data passes dataCount.
            for (int i = 0; i < types.length && data <= dataCount; i++) {
                if (types[i] == UniJSCallback.class || types[i] == JSCallback.class) {
                    values[i] = callback(types[i], pluginName, methodName, callbacks++);
                } else if (data < dataCount) {
                    values[i] = TypeUtils.cast(args.get(data), method.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                    data++;
                } else {
                    data++;
                }
            }
            if (data != dataCount || (callbackCount != null && callbacks != callbackCount)) {
                continue;
            }
            // An exception thrown by the plug-in arrives wrapped in InvocationTargetException and
            // ends the run.
            Object result = method.invoke(plugin, values);
            if (method.getReturnType() != void.class) {
                print(pluginName, "method", methodName, "return", result);
            }
            return;
        }
        throw new NoSuchMethodException(pluginName + "." + methodName + " with " + dataCount + " data arguments");
    }

    /**
     * index is the callback's position among the method's callback parameters, from 0, so each
     * line says which callback fired. invokeAndKeepAlive prints the same way.
     */
    private Object callback(Class<?> type, final String pluginName, final String methodName, final int index) {
        if (type == JSCallback.class) {
            return new JSCallback() {
                public void invoke(Object data) {
                    print(pluginName, "method", methodName, "callback", index, "data", data);
                }

                public void invokeAndKeepAlive(Object data) {
                    invoke(data);
                }
            };
        }
        return new UniJSCallback() {
            public void invoke(Object data) {
                print(pluginName, "method", methodName, "callback", index, "data", data);
            }

            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /**
     * pairs alternate key and value, and an odd trailing element is dropped. JSONObject(true)
     * keeps insertion order, so "plugin" always comes first.
     */
    private static synchronized void print(String pluginName, Object... pairs) {
        JSONObject line = new JSONObject(true);
        line.put("plugin", pluginName);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            line.put((String) pairs[i], pairs[i + 1]);
        }
        System.out.println(JSON.toJSONString(line));
    }
}
