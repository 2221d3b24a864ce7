/*
 * Gives RetailRequest.Companion.parseError VolleyErrors built around responses made here and
 * checks the APIError it returns. A JSON body gives its code, message and content, with the HTTP
 * status added. A non-JSON body gives the app's unexpected-error text, and an error with no
 * response gives null.
 */
package com.prilato.android.gamecenter.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.prilato.android.gamecenter.App;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.api.retail.object.APIError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** How a failed retail request's body becomes an APIError. */
@RunWith(RobolectricTestRunner.class)
public class RetailRequestErrorTest {

    /**
     * NetworkResponse takes the status, the body as UTF-8 bytes, notModified false, 0 ms network
     * time and no headers.
     */
    private static VolleyError failure(int status, String body) {
        return new VolleyError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8),
                false, 0, Collections.emptyList()));
    }

    @Test
    public void errorBodyBecomesApiErrorWithItsHttpCode() {
        APIError error = RetailRequest.Companion.parseError(failure(409,
                "{\"code\": 214, \"message\": \"A controller is required\","
                        + " \"content\": {\"requiredPlatformControllers\": [{\"platformControllerId\": 3}]}}"));
        assertEquals(214, error.getCode());
        assertEquals("A controller is required", error.getMessage());
        // httpCode is the response status 409, kept apart from the body's own code 214.
        assertEquals(409, error.getHttpCode());
        // content is read as a map, and its requiredPlatformControllers list has the one entry
        // given in the body.
        assertEquals(1, ((java.util.List<?>) error.getContent().get("requiredPlatformControllers")).size());
    }

    @Test
    public void unparseableBodyGivesTheUnexpectedErrorMessage() {
        APIError error = RetailRequest.Companion.parseError(failure(500, "<html>Server error</html>"));
        // The HTML body cannot be parsed as JSON, so the message comes from
        // R.string.error_unexpected.
        assertEquals(App.getInstance().getString(R.string.error_unexpected), error.getMessage());
        // Built from a message only, this error has no network response.
        assertNull(RetailRequest.Companion.parseError(new VolleyError("no response")));
    }
}
