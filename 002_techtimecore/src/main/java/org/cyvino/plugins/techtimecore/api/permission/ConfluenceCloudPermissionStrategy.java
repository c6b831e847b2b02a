/*
 * Decides whether the user named in an incoming request may administer the Confluence Cloud
 * application. It asks the REST user endpoint, calling as the app, for that account's operations.
 * The RequestPayload taken from the servlet request supplies both the account id and the callback
 * that sends the call. A missing user, a non-200 status, an AuthorizationException, an IOException
 * or an unparseable body is logged and answered with false, so true comes back only for a found
 * application administer operation.
 */
package org.cyvino.plugins.techtimecore.api.permission;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.cyvino.plugins.techtimecore.api.cloud.AuthorizationException;
import org.cyvino.plugins.techtimecore.api.cloud.RequestPayload;

@Component("confluenceCloudPermissionStrategy")
public class ConfluenceCloudPermissionStrategy implements PermissionStrategy {
    public static final Logger log = LoggerFactory.getLogger(ConfluenceCloudPermissionStrategy.class);

    @Override
    public boolean isUserAdmin(HttpServletRequest request) {
        RequestPayload requestPayload = RequestPayload.extract(request);
        String userId = requestPayload.getUser();

        if (userId == null) {
            // If we have no user in the request there will be no way to check user permissions
            log.info("Checking if user is admin - but no user found in request to: {}", request.getRequestURL().toString());
            return false;
        }

        // The expand=operations parameter makes the response carry the operations array that the
        // loop below inspects.
        HttpGet get = new HttpGet(String.format("/rest/api/user?accountId=%s&expand=operations", userId));
        get.setHeader("Accept", "application/json");

        // Try-with-resources closes the response on every return path, including the early non-200
        // exit.
        try (CloseableHttpResponse result = requestPayload.getCallback().makeRequestAsApp(get)) {
            int statusCode = result.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                log.info("Non 200 status code in request checking user permissions: {} ", statusCode);
                return false;
            }

            String content = EntityUtils.toString(result.getEntity());

            try {
                JsonElement element = new JsonParser().parse(content);
                JsonObject jsonObject = element.getAsJsonObject();
                JsonArray permissions = jsonObject.getAsJsonArray("operations");

                // An entry counts only when both fields match: {targetType: application,
                // operation: administer} returns true, while {targetType: space, operation:
                // administer} is skipped.
                for (JsonElement each : permissions) {
                    JsonObject object = each.getAsJsonObject();
                    JsonPrimitive targetType = object.getAsJsonPrimitive("targetType");
                    if ("application".equals(targetType.getAsString())) {
                        JsonPrimitive operation = object.getAsJsonPrimitive("operation");
                        if ("administer".equals(operation.getAsString())) {
                            return true;
                        }
                    }
                }

                return false;
            } catch (Exception e) {
                log.error("Could not parse response. Response: {}", content, e);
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
