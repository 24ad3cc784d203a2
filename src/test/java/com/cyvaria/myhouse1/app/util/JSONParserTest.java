/*
 * Checks JSONParser's readings against the tables of the StubServer that AppHarness gives, and
 * what each getter returns when an endpoint is unknown: an empty list, an empty map or null. It
 * also checks how ApiRequestParams splits a method-and-path spec into its parts.
 */
package com.cyvaria.myhouse1.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyvaria.myhouse1.AppHarness;
import com.cyvaria.myhouse1.base.net.ApiRequestParams;
import com.loopj.android.http.RequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The rules of the app's own reader (JSONParser) and request spec (ApiRequestParams). */
@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {

    @Test
    public void readsTheAnswerAndGivesEmptyOrNullOnAFailedRequest() {
        StubServer server = AppHarness.device();
        // Reset before any read, so that the rows compared below are the server's starting ones.
        server.reset();
        JSONParser p = new JSONParser();
        List<Map<String, Object>> stores = p.getListObject("http://localhost/api/v1/stores/");
        assertEquals(server.tables.get("stores").get(1).get("name"), stores.get(1).get("name"));
        // Numbers come back as Double, so the expected value has to be 2.0 and not 2:
        // assertEquals(Object, Object) treats Integer 2 and Double 2.0 as different.
        assertEquals(2.0, stores.get(1).get("id"));
        assertEquals("1.0.0", p.getMapString("http://localhost/api/v1/app_infos/").get("version"));
        assertEquals(2.0, p.getMapObject("http://localhost/api/v1/posts/2").get("id"));
        // no ad: the server answers null
        assertNull(p.getMapString("http://localhost/api/v1/advertises/fullsize/"));

        // Here the three getters differ: the list and map getters give empty collections, while
        // getMapString gives null, as it does for the empty ad answer above.
        String missing = "http://localhost/api/v1/nothing/1";
        assertTrue(p.getListObject(missing).isEmpty());
        assertTrue(p.getMapObject(missing).isEmpty());
        assertNull(p.getMapString(missing));
    }

    @Test
    public void endpointSpecSplitsAtTheFirstColon() {
        RequestParams rp = new RequestParams();
        // Only the first colon splits the spec: "DELETE" comes before it, and the path keeps its
        // own :member_id and :id placeholders.
        ApiRequestParams a = new ApiRequestParams(rp, "DELETE:/members/:member_id/favorites/:id");
        assertEquals("DELETE", a.getMethod());
        assertEquals("/members/:member_id/favorites/:id", a.getEndpoint());
        // The RequestParams passed in is handed back as the very same object.
        assertSame(rp, a.getRequestParams());
        ApiRequestParams b = new ApiRequestParams(rp, "POST:/calls");
        assertEquals("POST", b.getMethod());
        assertEquals("/calls", b.getEndpoint());
    }
}
