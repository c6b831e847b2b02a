/*
 * Decides whether the user named in an incoming request holds the Jira Cloud global ADMINISTER
 * permission. It POSTs a permission check for that account to the product, calling as the app
 * through the callback held in the request's RequestPayload. A missing user, an encoding failure,
 * a non-200 status, an AuthorizationException, an IOException or an unparseable body is logged and
 * answered with false.
 */
package org.cyvino.plugins.techtimecore.api.permission;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.cyvino.plugins.techtimecore.api.cloud.AuthorizationException;
import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;

@Component("jiraCloudPermissionStrategy")
public class JiraCloudPermissionStrategy implements PermissionStrategy {
    public static final Logger log = LoggerFactory.getLogger(JiraCloudPermissionStrategy.class);

    @Override
    public boolean isUserAdmin(HttpServletRequest request) {
        RequestPayload requestPayload = RequestPayload.extract(request);
        String userId = requestPayload.getUser();

        if (userId == null) {
            log.info("User not found. {}", request.getRequestURL().toString());
            return false;
        }

        StringEntity body = null;
        try {
            // The body asks about the single global permission ADMINISTER for this account. The
            // StringEntity constructor declares UnsupportedEncodingException, which is why this
            // step has its own catch.
            body = new StringEntity(String.format("{\"globalPermissions\": [\"ADMINISTER\"],\"accountId\":\"%s\"}", userId));
        } catch (UnsupportedEncodingException e) {
            log.error("Unsupported encoding when making request body");
            return false;
        }

        // The JSON content type is set on the entity itself, while Accept is set on the request
        // below.
        body.setContentType(new BasicHeader("Content-Type", "application/json"));

        HttpPost post = new HttpPost("/rest/api/2/permissions/check");
        post.setHeader("Accept", "application/json");
        post.setEntity(body);

        // Try-with-resources closes the response on every return path, including the early non-200
        // exit.
        try (CloseableHttpResponse result = requestPayload.getCallback().makeRequestAsApp(post)) {
            int statusCode = result.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                log.info("Non 200 status code in request checking user permissions: {}", statusCode);
                return false;
            }

            String content = EntityUtils.toString(result.getEntity());

            try {
                JsonElement element = new JsonParser().parse(content);
                JsonObject jsonObject = element.getAsJsonObject();
                // The code treats the presence of ADMINISTER in the returned globalPermissions
                // array as the grant. An empty array falls through to false.
                JsonArray permissions = jsonObject.getAsJsonArray("globalPermissions");

                for (JsonElement each : permissions) {
                    // The isJsonPrimitive guard skips object or array entries instead of letting
                    // getAsString throw on them.
                    if (each.isJsonPrimitive() && "ADMINISTER".equals(each.getAsString())) {
                        log.debug("Global permission administer found");
                        return true;
                    }
                }

                return false;
            } catch (Exception e) {
                log.error("Could not parse permission check response. Response: {}", content, e);
                return false;
            }
        } catch (AuthorizationException e) {
            log.info("Error making request to check admin permission - returning false", e);
            return false;
        } catch (IOException e) {
            log.error("IO exception making request to check admin permission - returning false", e);
            return false;
        }
    }
}
