/*
 * Checks TemplateRenderer's key substitution and SettingsUtils.mergeJson's precedence with plain
 * JUnit, without Robolectric.
 */
package com.dorbefen.locationmanager.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

/**
 * Templates and JSON merging.
 */
public class CryptoTest {

    @Test
    public void templateReplacesKeysAndRefusesUnknownOnes() throws Exception {
        HashMap<String, String> model = new HashMap<String, String>();
        model.put("lat", "45.5");
        model.put("lng", "-73.5");

        // Only the <%=key%> form is replaced; "<% x", which lacks the "=" and a closing tag, is
        // left as text, and an unknown key throws IllegalArgumentException.
        assertEquals("at 45.5,-73.5 <% x", new TemplateRenderer("at <%=lat%>,<%=lng%> <% x").render(model));
        assertThrows(IllegalArgumentException.class, () -> new TemplateRenderer("<%=speed%>").render(model));
    }

    @Test
    public void mergeJsonLetsTheLaterSourceWin() throws Exception {
        JSONObject merged = SettingsUtils.mergeJson(new JSONObject("{\"a\":1,\"b\":2}"), new JSONObject("{\"b\":3,\"c\":4}"));

        // Shared key b takes the second object's value 3, while a and c come from one side only;
        // the string comparison also fixes the key order.
        assertEquals("{\"a\":1,\"b\":3,\"c\":4}", merged.toString());
    }
}
