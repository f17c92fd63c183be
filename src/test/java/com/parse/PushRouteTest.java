/*
 * Checks that a route built from JSON names a callback class by its full name and makes a new
 * instance on each call, giving each one the route's data. It also checks that toJson gives JSON
 * that builds an equivalent route, that an unknown class fails while the route is being built, and
 * that an instance route hands back its one callback every time.
 */
package com.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushRouteTest {

    @Test
    public void routesMakeTheirCallbacksAndEncodeBack() throws Exception {
        PushRoute route = new PushRoute(new JSONObject("{\"name\": \"com.parse.NewsCallback\", \"data\": {\"channel\": \"news\"}}"));
        PushCallback first = route.createCallback();
        PushCallback second = route.createCallback();
        assertTrue(first instanceof NewsCallback);
        assertNotSame(first, second);
        assertEquals("news", second.localData.getString("channel"));

        JSONObject json = route.toJson();
        assertEquals("com.parse.NewsCallback", json.getString("name"));
        assertEquals("news", json.getJSONObject("data").getString("channel"));
        assertEquals(NewsCallback.class, new PushRoute(json).createCallback().getClass());

        try {
            new PushRoute(new JSONObject("{\"name\": \"com.parse.NoSuchCallback\"}"));
            fail("a route to a missing class was made");
        } catch (ClassNotFoundException expected) {
        }

        NewsCallback only = new NewsCallback();
        InstancePushRoute instanceRoute = new InstancePushRoute(only);
        assertSame(only, instanceRoute.createCallback());
        assertSame(only, instanceRoute.createCallback());
    }
}

/**
 * The class is package-private but has the public no-arg constructor that creating a callback by
 * class name needs.
 */
class NewsCallback extends PushCallback {
    public NewsCallback() { }
}
