/*
 * Exercises the request-side helpers with canned responses and Mockito servlet requests:
 * ResponseProcessor choosing a handler by status and decoding JSON bodies, RetryHandler resending
 * rate-limited or failing calls, client-address resolution from forwarding headers and trusted
 * ranges, bearer-token extraction and URL encoding. Canned responses come from
 * PermissionTest.Response through the response helper. Retry tests run on NoWaitRetryHandler,
 * which records each requested delay against a fixed clock instead of sleeping. Recorded waits are
 * checked with assertJittered, which accepts 70% to 130% of the expected delay.
 */
package org.cyvino.plugins.techtimecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.gson.reflect.TypeToken;

import inet.ipaddr.IPAddress;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.InputStreamEntity;
import org.cyvino.plugins.techtimecore.api.response.RequestFailedException;
import org.cyvino.plugins.techtimecore.api.response.ResponseProcessor;
import org.cyvino.plugins.techtimecore.api.response.entities.ErrorCollection;
import org.cyvino.plugins.techtimecore.api.util.AtlassianIpRange;
import org.cyvino.plugins.techtimecore.api.util.BearerHelper;
import org.cyvino.plugins.techtimecore.api.util.InvalidIPException;
import org.cyvino.plugins.techtimecore.api.util.RemoteIPHelper;
import org.cyvino.plugins.techtimecore.api.util.RetryHandler;
import org.cyvino.plugins.techtimecore.impl.util.EncodeUtils;
import org.junit.jupiter.api.Test;

/**
 * Response processing, retries and the request helpers, as a calling plug-in uses
 * them.
 */
class HttpHelpersTest {
    /**
     * Fixed epoch-millisecond clock for NoWaitRetryHandler; reset timestamps are built from it so
     * the expected delay is exact, e.g. NOW + 10_000 must give a 10 000 ms wait.
     */
    private static final long NOW = 1_700_000_000_000L;

    /**
     * Headers are given as name, value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException; addHeader keeps repeated names as separate headers, which
     * the Retry-After test needs.
     */
    private static PermissionTest.Response response(int status, String body, String... headers) {
        PermissionTest.Response response = new PermissionTest.Response(status, body);
        for (int i = 0; i < headers.length; i += 2) {
            response.addHeader(headers[i], headers[i + 1]);
        }
        return response;
    }

    /** Records every wait instead of waiting, at a fixed clock. */
    private static final class NoWaitRetryHandler extends RetryHandler {
        /**
         * Every delay the handler asked for, in call order; tests read it by index.
         */
        final List<Long> waits = new ArrayList<>();

        /**
         * Records instead of sleeping, so retry tests finish at once whatever the delay.
         */
        @Override
        protected void waitMs(long delayMS) {
            waits.add(delayMS);
        }

        /**
         * A constant clock turns an absolute reset time into a known delay.
         */
        @Override
        protected long nowAsMilli() {
            return NOW;
        }
    }

    /**
     * Each call records itself in calls and takes the next response; a call past the last response
     * throws NoSuchElementException, so counting calls shows whether the extra responses were ever
     * asked for.
     */
    private static RetryHandler.SyncRequest answers(List<Integer> calls, CloseableHttpResponse... responses) {
        Iterator<CloseableHttpResponse> next = List.of(responses).iterator();
        return () -> {
            calls.add(1);
            return next.next();
        };
    }

    /**
     * Integer arithmetic with one millisecond of slack at the low end, e.g. delay 3000 accepts
     * 2099 to 3900.
     */
    private static void assertJittered(long delay, long wait) {
        assertTrue(wait >= delay * 7 / 10 - 1 && wait <= delay * 13 / 10, wait + " is not " + delay + " with jitter");
    }

    @Test
    void responseProcessing() throws Exception {
        // Two handlers match 200 and the result is the TypeToken decode from the first, so the
        // first matching handler wins and the 404 handler is passed over.
        Map<String, Integer> body = new ResponseProcessor<Map<String, Integer>>(response(200, "{\"count\":3}"))
                .handleStatus(404, () -> Map.of())
                .<Map<String, Integer>>handleStatus(200, new TypeToken<Map<String, Integer>>() { }.getType(), m -> m)
                .handleStatus(200, Map.class, m -> Map.of("second", 2))
                .get();
        assertEquals(Map.of("count", 3), body);
        // A 204 with an empty body works because the supplier handler never parses the body.
        assertEquals("none", new ResponseProcessor<String>(response(204, "")).handleStatus(204, () -> "none").get());

        // A streamed body, as from a pooled connection, which closing the stream releases.
        AtomicBoolean released = new AtomicBoolean();
        // Overriding close on the entity's stream lets the test see whether the body is released.
        PermissionTest.Response unexpected = response(500, "");
        unexpected.setEntity(new InputStreamEntity(new ByteArrayInputStream(new byte[]{'x'}) {
            @Override
            public void close() {
                released.set(true);
            }
        }));
        // No handler matches 500, so get fails and reports the status in its message.
        RequestFailedException unhandled = assertThrows(RequestFailedException.class,
                () -> new ResponseProcessor<String>(unexpected).handleStatus(200, () -> "ok").get());
        assertEquals("Unhandled response with code 500", unhandled.getMessage());
        // The body must be closed on the failure path too, not only after a handler has read it.
        assertTrue(released.get());
        // get is never called, so the malformed JSON fails inside handleStatus itself: a matching
        // typed handler decodes as soon as it is registered.
        assertThrows(RequestFailedException.class, () -> new ResponseProcessor<String>(response(200, "{not json"))
                .handleStatus(200, Map.class, m -> "parsed"));
        // The handler's checked IOException reaches the caller from handleExceptionalStatus
        // directly.
        assertThrows(IOException.class, () -> new ResponseProcessor<String>(response(409, "{}"))
                .handleExceptionalStatus(409, () -> {
                    throw new IOException("conflict");
                }));
    }

    @Test
    void errorBodies() throws Exception {
        // A bare JSON string still decodes to ErrorCollection, becoming its only error message.
        assertEquals(List.of("Bad request"), new ResponseProcessor<List<String>>(response(400, "\"Bad request\""))
                .handleStatus(400, ErrorCollection.class, ErrorCollection::getErrorMessages).get());
        // The object form fills both the message list and the field-to-error map.
        ErrorCollection errors = new ResponseProcessor<ErrorCollection>(response(400, "{\"errorMessages\":[\"a\"],\"errors\":{\"name\":\"missing\"}}"))
                .handleStatus(400, ErrorCollection.class, e -> e).get();
        assertEquals(List.of("a"), errors.getErrorMessages());
        assertEquals(Map.of("name", "missing"), errors.getErrors());
        // A JSON array is neither accepted form, so decoding fails.
        assertThrows(RequestFailedException.class, () -> new ResponseProcessor<ErrorCollection>(response(400, "[1]"))
                .handleStatus(400, ErrorCollection.class, e -> e));
    }

    @Test
    void retriesAfterTheHeaderDelays() throws Exception {
        NoWaitRetryHandler handler = new NoWaitRetryHandler();
        List<Integer> calls = new ArrayList<>();
        PermissionTest.Response ok = response(200, "");
        // The first 503 carries two Retry-After values; the unparseable "soon" is passed over and
        // 3 seconds gives the 3000 ms wait. The 500 carries X-RateLimit-Reset as an ISO time with
        // a +00:00 offset, 10 s after NOW, giving 10 000 ms.
        assertSame(ok, handler.send(answers(calls, response(503, "", "Retry-After", "soon", "Retry-After", "3"),
                response(500, "", "X-RateLimit-Reset", Instant.ofEpochMilli(NOW + 10_000).toString().replace("Z", "+00:00")), ok)));
        // Two retried responses plus the final 200.
        assertEquals(3, calls.size());
        assertJittered(3_000, handler.waits.get(0));
        assertJittered(10_000, handler.waits.get(1));
    }

    @Test
    void backsOffOnBare429AndGivesUpAfterFourCalls() {
        NoWaitRetryHandler handler = new NoWaitRetryHandler();
        List<Integer> calls = new ArrayList<>();
        // The trailing 200 is there to prove the handler gives up after four 429s instead of
        // reaching it.
        IOException gaveUp = assertThrows(IOException.class, () -> handler.send(answers(calls,
                response(429, ""), response(429, ""), response(429, ""), response(429, ""), response(200, ""))));
        assertEquals("Request failed due to rate limiting after 4 retries", gaveUp.getMessage());
        assertEquals(4, calls.size());
        // A bare 429 has no delay header, so the first wait falls back to 10 000 ms.
        assertJittered(10_000, handler.waits.get(0));
        // The next expected delay doubles the wait actually drawn, capped at 30 000 ms, so the
        // check follows the random spread.
        assertJittered(Math.min(2 * handler.waits.get(0), 30_000), handler.waits.get(1));
        // Even with the spread, the fourth wait stays under 39 000 ms.
        assertTrue(handler.waits.get(3) < 30_000 * 13 / 10);
    }

    @Test
    void nonRetryableStatusIsReturnedAtOnce() throws Exception {
        NoWaitRetryHandler handler = new NoWaitRetryHandler();
        List<Integer> calls = new ArrayList<>();
        // 404 is not retried, so its reset header, already in the past, is never read and no wait
        // happens.
        PermissionTest.Response notFound = response(404, "", "X-RateLimit-Reset", "2000-01-01T00:00:00+00:00");
        assertSame(notFound, handler.send(answers(calls, notFound)));
        assertEquals(1, calls.size());
        assertEquals(List.of(), handler.waits);
    }

    @Test
    void asyncBatchRetriesOnlyTheRateLimitedRequests() throws Exception {
        NoWaitRetryHandler handler = new NoWaitRetryHandler();
        HttpResponse first = response(200, "");
        HttpResponse second = response(200, "");
        HttpResponse third = response(404, "");
        // The second request answers 429, then 429 with Retry-After 2, then 200; each retry asks
        // its supplier for a fresh future.
        Iterator<HttpResponse> secondAnswers = List.<HttpResponse>of(response(429, ""), response(429, "", "Retry-After", "2"), second).iterator();
        List<Supplier<Future<HttpResponse>>> requests = List.of(
                () -> CompletableFuture.completedFuture(first),
                () -> CompletableFuture.completedFuture(secondAnswers.next()),
                () -> CompletableFuture.completedFuture(third));
        // Results keep the order of the request list, and the 404 passes through unretried.
        assertEquals(List.of(first, second, third), handler.sendAsyncBatch(requests));
        // Only the second request waited: 10 000 ms after the bare 429, then 2000 ms from its
        // header.
        assertEquals(2, handler.waits.size());
        assertJittered(10_000, handler.waits.get(0));
        assertJittered(2_000, handler.waits.get(1));

        Supplier<Future<HttpResponse>> failing = () -> CompletableFuture.failedFuture(new IOException("reset"));
        // A failed future surfaces as IOException instead of a result.
        assertThrows(IOException.class, () -> handler.sendAsyncBatch(List.of(failing)));
        // An empty batch returns an empty list.
        assertEquals(List.of(), handler.sendAsyncBatch(List.of()));
    }

    /**
     * Only the remote address and X-Forwarded-For are stubbed; other headers return null by
     * Mockito default.
     */
    private static HttpServletRequest request(String remoteAddr, String forwardedFor) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRemoteAddr()).thenReturn(remoteAddr);
        when(request.getHeader("X-Forwarded-For")).thenReturn(forwardedFor);
        return request;
    }

    @Test
    void remoteIp() throws Exception {
        // The remote address sits behind a forwarded chain of two hops, client first.
        HttpServletRequest proxied = request("10.0.0.1", "203.0.113.5, 198.51.100.7");
        // Trusting forwards takes the leftmost entry of the header.
        assertEquals("203.0.113.5", RemoteIPHelper.getRemoteIPTrustingForwards(proxied));
        // Without the header the remote address is used.
        assertEquals("10.0.0.1", RemoteIPHelper.getRemoteIPTrustingForwards(request("10.0.0.1", null)));
        List<IPAddress> trusted = RemoteIPHelper.parseTrustedIpList(List.of("10.0.0.0/8", "198.51.100.0/24"));
        // With both the proxy range and the second hop's /24 trusted, every hop is passed over
        // back to the client entry.
        assertEquals("203.0.113.5", RemoteIPHelper.getRemoteIPUsingTrustedList(proxied, trusted));
        // Trusting only the proxy range stops at the rightmost forwarded entry, the first
        // untrusted one.
        assertEquals("198.51.100.7", RemoteIPHelper.getRemoteIPUsingTrustedList(proxied, trusted.subList(0, 1)));
        // With nothing trusted the header is ignored.
        assertEquals("10.0.0.1", RemoteIPHelper.getRemoteIPUsingTrustedList(proxied, List.of()));
        // A trusted single-entry chain still returns that entry, as no earlier hop exists.
        assertEquals("198.51.100.7", RemoteIPHelper.getRemoteIPUsingTrustedList(request("10.0.0.1", "198.51.100.7"), trusted));

        assertThrows(InvalidIPException.class, () -> RemoteIPHelper.getRemoteIPTrustingForwards(request("10.0.0.1", "not-an-ip")));
        // A null remote address is rejected with IllegalArgumentException rather than
        // InvalidIPException.
        assertThrows(IllegalArgumentException.class, () -> RemoteIPHelper.getRemoteIPTrustingForwards(request(null, "203.0.113.5")));
        // A prefix longer than 32 bits cannot be parsed.
        assertThrows(InvalidIPException.class, () -> RemoteIPHelper.parseTrustedIpList(List.of("10.0.0.0/99")));
    }

    @Test
    void ipRanges() {
        // The second range is unparseable and must be skipped without failing the check.
        List<AtlassianIpRange> ranges = List.of(new AtlassianIpRange("104.192.136.0", "21", "104.192.136.0/21", "255.255.248.0"),
                new AtlassianIpRange("x", "0", "garbage", "x"));
        // A /21 covers 2048 addresses, third octet 136 to 143, so .143.250 is inside and .144.1 is
        // just outside.
        assertTrue(RemoteIPHelper.validateIsIpInRange("104.192.143.250", ranges));
        assertEquals(false, RemoteIPHelper.validateIsIpInRange("104.192.144.1", ranges));
        // Unparseable or empty input gives false rather than an exception.
        assertEquals(false, RemoteIPHelper.validateIsIpInRange("bogus", ranges));
        assertEquals(false, RemoteIPHelper.validateIsIpInRange("", ranges));
    }

    @Test
    void bearerTokenAndEncoding() {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Consecutive stubbed answers, one per extractBearerToken call below.
        when(request.getHeader("Authorization")).thenReturn("Bearer abc.def", "Basic abc", "Bearer", null);
        // Only the Bearer scheme followed by a token yields a value; Basic, a bare scheme word and
        // a missing header all give empty.
        assertEquals(Optional.of("abc.def"), BearerHelper.extractBearerToken(request));
        assertEquals(Optional.empty(), BearerHelper.extractBearerToken(request));
        assertEquals(Optional.empty(), BearerHelper.extractBearerToken(request));
        assertEquals(Optional.empty(), BearerHelper.extractBearerToken(request));

        // Percent-encoding: a space becomes %20, '+' and CR LF are escaped, and ø becomes its two
        // UTF-8 bytes.
        assertEquals("a%20b%2Bc%0D%0A%C3%B8", EncodeUtils.encodeForMail("a b+c\r\nø"));
        // Colons are dropped and spaces become '+'.
        assertEquals("Error+at+1030", EncodeUtils.encodeForSupportUrl("Error: at 10:30"));
        // Form encoding escapes '&' and '='.
        assertEquals("x%26y%3Dz", EncodeUtils.utf8Encode("x&y=z"));
    }
}
