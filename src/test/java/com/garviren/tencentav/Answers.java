/*
 * Collects every JSON answer given to the callback in a synchronized list, and lets tests poll for
 * a matching answer while the Robolectric main looper runs. Both invoke variants append, so
 * keep-alive answers count the same way.
 */
package com.garviren.tencentav;

import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** A JS callback for tests: collects every answer, and waits for one that matches. */
class Answers implements UniJSCallback {
    final List<JSONObject> all = new ArrayList<>();

    /**
     * Builds an object from alternating key and value arguments; a trailing unpaired item is
     * ignored, and a non-String key throws ClassCastException.
     */
    static JSONObject json(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    /**
     * Synchronized so that appends from other threads do not race with last, count and await.
     */
    public synchronized void invoke(Object data) {
        all.add((JSONObject) data);
    }

    public void invokeAndKeepAlive(Object data) {
        invoke(data);
    }

    synchronized JSONObject last() {
        // Throws IndexOutOfBoundsException if no answer has arrived yet.
        return all.get(all.size() - 1);
    }

    synchronized long count(String eventType) {
        return all.stream().filter(o -> eventType.equals(o.getString("eventType"))).count();
    }

    /**
     * Matches are not removed, so repeated calls return the same earliest match. The lock is
     * released while idling so that callbacks can add answers; fail throws after 10 seconds, so
     * the null return is never reached.
     */
    JSONObject await(Predicate<JSONObject> match) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (this) {
                for (JSONObject o : all) {
                    if (match.test(o)) {
                        return o;
                    }
                }
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        fail("no answer matched in " + all);
        return null;
    }

    JSONObject await(String eventType) throws InterruptedException {
        return await(o -> eventType.equals(o.getString("eventType")));
    }
}
