package org.cyvino.plugins.techtimecore.api.util;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Retry Handler class, which forms the base of retry logic for sync and async requests.
 * </p>
 * <p>
 * A given request may be retried if the response has a 429 code, or if it has either a <code>Retry-After</code>
 * or <code>X-RateLimit-Reset</code> header. Failing that, a 429 response is retried with an exponential back-off,
 * starting from double the <code>DEFAULT_LAST_RETRY_MILLIS</code> value and capped at
 * <code>MAX_RETRY_DELAY_MILLIS</code>.
 * </p>
 * <p>
 * If a batch detects the X-RateLimit-Reset / Retry-After headers or uses the back-off delay, this will be
 * applied to all pending requests of the next batch; the delay set may be overwritten if a later response in the
 * batch carries one of these headers.
 * </p>
 */
public class RetryHandler {
    private final static Logger log = LoggerFactory.getLogger(RetryHandler.class);

    /**
     * Counts total calls, not extra tries: at most 4 requests are sent.
     */
    private static final int MAX_RETRIES = 4;
    /**
     * Caps only the header-less 429 back-off, and only before jitter. Header-derived delays are
     * never capped.
     */
    private static final int MAX_RETRY_DELAY_MILLIS = 30_000;
    /**
     * A Retry-After of literally -1 is indistinguishable from a missing header.
     */
    private static final int NO_RETRY_AFTER_HEADER = -1;
    /**
     * Seed only: the first header-less 429 waits 2 × 5000 = 10000 ms before jitter.
     */
    private static final long DEFAULT_LAST_RETRY_MILLIS = 5_000;

    /**
     * The delay is scaled by a factor in [0.7, 1.3). For example, 10000 ms becomes 7000 to 12999
     * ms.
     */
    private static final double JITTER_ORIGIN = 0.7;
    private static final double JITTER_BOUND = 1.3;

    /**
     * Used only by waitMs. Nothing here notifies it, so waits end by timeout or interrupt.
     */
    private final Object delayLock = new Object();

    public RetryHandler() {
        // no op
    }

    public interface SyncRequest {
        CloseableHttpResponse call() throws IOException;
    }

    /**
     * Loops until a 2xx, a non-retryable status, or 4 calls. After a rate-limited fourth call it
     * still closes and waits, then throws.
     */
    public CloseableHttpResponse send(SyncRequest requestFn) throws IOException {
        long lastRetryDelayMillis = DEFAULT_LAST_RETRY_MILLIS;
        // attempt the call MAX_RETRIES times
        try {
            for (int retries = 0; retries < MAX_RETRIES; retries++) {
                // Taken before the call, so a reset time is measured from when the request
                // started.
                long nowMilli = nowAsMilli();

                // execute the request
                CloseableHttpResponse response = requestFn.call();
                int statusCode = extractStatusCode(response);
                logRateLimitNearLimit(response);
                long retryAfterValueSeconds = extractRetryAfterHeader(response);
                Instant rateLimitReset = extractRateLimitResetHeader(response, nowMilli);

                // return result if it has a success status code
                if (statusCode > 199 && statusCode < 300) {
                    // Returned open. The caller owns closing it.
                    return response;
                }

                // if the response has either Retry-After or X-RateLimit-Reset headers, respect them even,
                // if status code is not 429
                long retryDelayMillis;
                if (retryAfterValueSeconds != NO_RETRY_AFTER_HEADER) {
                    // Seconds to ms: 3 gives 3000. A negative value yields a non-positive delay,
                    // which waitMs raises to 1 ms.
                    retryDelayMillis = retryAfterValueSeconds * 1000;
                    log.debug("Http Status code {} received with Retry-After header: {}", statusCode, retryAfterValueSeconds);
                } else if (rateLimitReset != null) {
                    // Always positive, because the reset header is only returned when later than
                    // this same nowMilli.
                    retryDelayMillis = rateLimitReset.toEpochMilli() - nowMilli;
                    log.debug("Http Status code {} received with X-RateLimit-Reset header: {}", statusCode, rateLimitReset);
                } else if (statusCode == 429) {
                    // try using an exponential back-off without the header
                    retryDelayMillis = Math.min(lastRetryDelayMillis * 2, MAX_RETRY_DELAY_MILLIS);
                    log.debug("Rate Limiting response 429 received with No Retry-After header. Retrying after delay {}.", retryDelayMillis);
                } else {
                    // otherwise do not retry
                    return response;
                }

                // closing the response is useful as it can return the connection to the pool
                try {
                    // Closed before waiting, so this response must not be used afterwards.
                    response.close();
                } catch (IOException e) {
                    log.warn("failed to close response", e);
                }

                // wait for the given delay before retrying
                retryDelayMillis = (long) (retryDelayMillis * getJitter());
                log.debug("Retrying again in {}ms", retryDelayMillis);
                waitMs(retryDelayMillis);

                // Stores the jittered value, so the next back-off doubles what was actually
                // waited.
                lastRetryDelayMillis = retryDelayMillis;
            }
        } catch (InterruptedException e) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
            log.error("Request failed, rate limited request retry delay interrupted", e);
            // The interrupt flag is set again before wrapping, so callers still see it.
            throw new IOException("Request failed, rate limited request retry delay interrupted: ", e);
        } catch (SSLException e) {
            // Only this abort message is logged here; every SSLException is rethrown unchanged.
            if (e.getMessage().contains("Software caused connection abort")) {
                log.error("RetryHandler.send: " + e.getMessage());
            }
            throw e;
        }

        // throw an exception indicating this request has been unsuccessful
        log.error("Request failed due to rate limiting after {} retries", MAX_RETRIES);
        throw new IOException("Request failed due to rate limiting after " + MAX_RETRIES + " retries");
    }

    /**
     * A null response marks the request as unresolved, so it is retried in the next round.
     */
    private static class RequestResponse {
        @Nonnull
        public final Supplier<Future<HttpResponse>> request;
        @Nullable
        public HttpResponse response;

        private RequestResponse(@Nonnull Supplier<Future<HttpResponse>> req) {
            request = req;
            response = null;
        }
    }

    private static class BatchAsyncResult {
        @Nonnull
        public final List<RequestResponse> responses;
        @Nullable
        public final Long retryDelayMs;

        /**
         * Takes a primitive, so retryDelayMs is always set: 0 when no response in the round asked
         * for a retry.
         */
        private BatchAsyncResult(@Nonnull List<RequestResponse> responses, long retryDelayMs) {
            this.responses = responses;
            this.retryDelayMs = retryDelayMs;
        }
    }

    /**
     * Method for sending a batch of asynchronous requests, in the form of futures provided by future-supplier functions.
     * This will send the batch, keep all responses which are final, and retry the requests which were rate limited.
     * Requests are retried when their response either:
     * 1. Has the header <code>Retry-After</code> or <code>X-RateLimit-Reset</code> set, or
     * 2. Has a <code>429</code> status code, in which case an exponential back-off based on the previous delay
     * (initially <code>DEFAULT_LAST_RETRY_MILLIS</code>) is used.
     *
     * @param asyncRequestFns The list of asynchronous future-supplier functions. Each function will be called
     *                        in order, and completion of futures should be awaited in the same order.
     * @return The list of final responses, in request order.
     * @throws IOException exception in execution or if too many exceptions received from server.
     */
    public List<HttpResponse> sendAsyncBatch(List<Supplier<Future<HttpResponse>>> asyncRequestFns) throws IOException {
        try {
            // Null only in the first round, which sends everything at once.
            @Nullable Long lastRetryDelayMillis = null;
            // Every request in request order; a round fills in the responses of those still open.
            List<RequestResponse> allResults = null;
            for (int retries = 0; retries < MAX_RETRIES; retries++) {
                BatchAsyncResult batchResults = sendSingleAsyncBatch(asyncRequestFns, lastRetryDelayMillis);
                if (allResults == null) {
                    allResults = batchResults.responses;
                } else {
                    // The retried requests are the open ones, in the same order.
                    Iterator<RequestResponse> retried = batchResults.responses.iterator();
                    for (RequestResponse result : allResults) {
                        if (result.response == null) {
                            result.response = retried.next().response;
                        }
                    }
                }
                List<Supplier<Future<HttpResponse>>> unresolvedRequests = allResults.stream()
                        .filter(r -> r.response == null)
                        .map(r -> r.request)
                        .collect(Collectors.toList());

                // An empty input list sends nothing and returns an empty list.
                if (unresolvedRequests.isEmpty()) {
                    return allResults.stream()
                            .map(r -> r.response)
                            .collect(Collectors.toList());
                }
                log.debug("request batch of size {} has {} unresolved requests; Retrying in approx {}ms (jitter should be added)", asyncRequestFns.size(), unresolvedRequests.size(), batchResults.retryDelayMs);

                // hold on to the retry delay for next time (in-case none of the responses had a recognised header)
                lastRetryDelayMillis = batchResults.retryDelayMs;

                // setup the next iteration
                asyncRequestFns = unresolvedRequests;
            }
        } catch (InterruptedException e) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
            log.error("Request failed, rate limited request retry delay interrupted", e);
            throw new IOException("Request failed, rate limited request retry delay interrupted: ", e);
        } catch (ExecutionException e) {
            if (e.getMessage().contains("Software caused connection abort")) {
                log.error("RetryHandler.sendAsyncBatch: " + e.getMessage());
            }
            // One failing future aborts the whole batch, and the responses already received are
            // not returned.
            throw new IOException("exception in execution of request", e);
        }

        log.error("Request failed due to rate limiting after {} retries", MAX_RETRIES);
        throw new IOException("Request failed due to rate limiting after " + MAX_RETRIES + " retries");
    }

    /**
     * Sends a batch of asynchronous requests, with pre-request delays jittered uniformly around the mean
     * meanDelayMs.
     *
     * @param asyncRequestFns List of async request-sending functions to invoke.
     * @param meanDelayMs     The desired mean delay, in milliseconds.
     * @return List of futures matching input requests.
     * @throws InterruptedException If thread is interrupted whilst waiting for the delay.
     */
    private List<Future<HttpResponse>> sendAsyncWithDelay(List<Supplier<Future<HttpResponse>>> asyncRequestFns, long meanDelayMs) throws InterruptedException {
        // The waits are successive steps, so the whole batch spans roughly the largest jittered
        // delay, not their sum.
        List<Future<HttpResponse>> futures = new ArrayList<>();

        // compute the total delays to apply to each request based on the mean, and jitter
        List<Long> delays = getBatchDelaysWithJitter(meanDelayMs, asyncRequestFns.size(), RetryHandler::getJitter);

        // send the requests using the delays
        for (int i = 0; i < asyncRequestFns.size(); i++) {
            long delayMs = delays.get(i);
            Supplier<Future<HttpResponse>> asyncRequestFn = asyncRequestFns.get(i);

            // delay sending this request
            waitMs(delayMs);

            // store the futures that are returned by each sending
            futures.add(asyncRequestFn.get());
        }

        return futures;
    }

    /**
     * Sends a batch of asynchronous requests, with no delay before each one.
     *
     * @param asyncRequestFns List of async request-sending functions to invoke.
     * @return List of futures matching input requests.
     */
    private List<Future<HttpResponse>> sendAsyncNoDelay(List<Supplier<Future<HttpResponse>>> asyncRequestFns) {
        List<Future<HttpResponse>> futures = new ArrayList<>();

        // send the requests
        for (Supplier<Future<HttpResponse>> asyncRequestFn : asyncRequestFns) {
            // store the futures that are returned by each sending
            futures.add(asyncRequestFn.get());
        }

        return futures;
    }

    private BatchAsyncResult sendSingleAsyncBatch(List<Supplier<Future<HttpResponse>>> asyncRequestFns, @Nullable Long lastRetryDelayMillis) throws IOException, InterruptedException, ExecutionException {
        // sending without delay the first time
        List<Future<HttpResponse>> futures = lastRetryDelayMillis == null
                // request all at once
                ? sendAsyncNoDelay(asyncRequestFns)
                // request with a delay between each request
                : sendAsyncWithDelay(asyncRequestFns, lastRetryDelayMillis);

        // The last header-bearing response in list order sets the delay. A header seen later
        // overrides an earlier 429 back-off.
        long retryDelayMillis = 0;
        boolean headerReceived = false;

        List<RequestResponse> results = asyncRequestFns.stream().map(RequestResponse::new).collect(Collectors.toList());

        // wait for the responses to come
        for (int i = 0; i < futures.size(); i++) {
            // Futures are awaited in order, so a slow early one blocks reading later ones.
            HttpResponse response = futures.get(i).get();
            // Read after the response arrives, so the reset delay counts from receipt.
            long nowMilli = nowAsMilli();
            int statusCode = extractStatusCode(response);

            logRateLimitNearLimit(response);

            long retryAfterValueSeconds = extractRetryAfterHeader(response);
            Instant rateLimitReset = extractRateLimitResetHeader(response, nowMilli);

            // check how this request is looking
            if (statusCode > 199 && statusCode < 300) {
                // request was successful, we're good
                results.get(i).response = response;

            } else if (retryAfterValueSeconds != NO_RETRY_AFTER_HEADER) {
                retryDelayMillis = retryAfterValueSeconds * 1000;
                headerReceived = true;
                log.debug("Http Status code {} received with Retry-After header: {}", statusCode, retryAfterValueSeconds);

            } else if (rateLimitReset != null) {
                retryDelayMillis = rateLimitReset.toEpochMilli() - nowMilli;
                headerReceived = true;
                log.debug("Http Status code {} received with X-RateLimit-Reset header: {}", statusCode, rateLimitReset);

            } else if (statusCode == 429) {
                // Once a header has set the delay, later 429s keep it.
                if (!headerReceived) {
                    // try using an exponential back-off without the header
                    long retryDelay = lastRetryDelayMillis != null ? lastRetryDelayMillis : DEFAULT_LAST_RETRY_MILLIS;
                    retryDelayMillis = Math.min(retryDelay * 2, MAX_RETRY_DELAY_MILLIS);
                }
                // The response stays null, so this request is retried.
                log.debug("Rate Limiting response 429 received with No Retry-After header. Retrying after delay {}.", retryDelayMillis);

            } else {
                // request received a response with a non-retryable status code, we're good
                results.get(i).response = response;
            }

        }

        return new BatchAsyncResult(results, retryDelayMillis);
    }

    /**
     * Detects instances of the <code>Retry-After</code> header, and extracts the value as a number of seconds.
     *
     * @param response HTTP response to check for the Retry-After header.
     * @return Number of seconds designated by <code>Retry-After</code> header, or <code>-1</code> if not found.
     */
    private static long extractRetryAfterHeader(HttpResponse response) {
        // Only whole seconds are accepted. An HTTP-date value fails parsing and is skipped; the
        // first parsable header wins.
        Header[] headers = response.getHeaders("Retry-After");
        if (headers == null || headers.length == 0) {
            log.trace("No Retry-After header on response");
            return NO_RETRY_AFTER_HEADER;
        }

        // there was at least one Retry-After header
        for (Header h : headers) {
            try {
                long v = Long.parseLong(h.getValue());
                log.debug("Retry-After Header found with value '{}'", v);
                return v;
            } catch (NumberFormatException e) {
                log.warn("Unable to parse long from Retry-After Header; Header value = {}", h.getValue(), e);
            }
        }

        // no headers successfully parsed
        log.warn("There are {} Retry-After Headers, but could not extract a number value from any of them.", headers.length);
        return NO_RETRY_AFTER_HEADER;
    }

    /**
     * Detects instances of the <code>X-RateLimit-Reset</code> header, and extracts the value as an instant.
     *
     * @param response HTTP response to check for the X-RateLimit-Reset header.
     * @return The date and time designated by <code>X-RateLimit-Reset</code> header, or <code>null</code> if none is found
     * or if all are in the past.
     */
    @Nullable
    private static Instant extractRateLimitResetHeader(HttpResponse response, long nowMilli) {
        Header[] headers = response.getHeaders("X-RateLimit-Reset");
        if (headers == null || headers.length == 0) {
            log.trace("No X-RateLimit-Reset header on response");
            return null;
        }

        // there was at least one X-RateLimit header
        for (Header h : headers) {
            try {
                // Expects an ISO-8601 date-time with offset. A plain epoch number fails parsing
                // and is skipped.
                Instant dateTime = DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(h.getValue(), Instant::from);
                log.debug("X-RateLimit-Reset Header found with value '{}'", dateTime);
                long asDelayMs = dateTime.toEpochMilli() - nowMilli;
                // Values equal to or before nowMilli are skipped, and the first future one wins.
                if (asDelayMs > 0) {
                    return dateTime;
                }
                log.debug("X-RateLimit-Reset Header is in the past; Skipping");

            } catch (DateTimeParseException e) {
                log.warn("Unable to parse date from X-RateLimit-Reset Header; Header value = {}", h.getValue(), e);
            }
        }

        // no headers successfully parsed & resolved, or all were in the past
        log.warn("There are {} X-RateLimit-Reset Headers, but could not extract a valid number value from any of them.", headers.length);
        return null;
    }

    private static void logRateLimitNearLimit(HttpResponse response) {
        // Header lookup is skipped entirely when info logging is off.
        if (log.isInfoEnabled()) {
            Header[] headers = response.getHeaders("X-RateLimit-NearLimit");
            if (headers != null && headers.length > 0) {
                log.info("X-RateLimit-NearLimit header set for executed request");
            }
        }
    }

    @Nonnull
    public static List<Long> getBatchDelaysWithJitter(long meanDelayMs, int numDelays, DoubleSupplier getJitterFn) {
        List<Long> delaysWithJitter = new ArrayList<>();

        // compute a number of delay intervals, within a range around the mean
        for (int i = 0; i < numDelays; i++) {
            double jitter = getJitterFn.getAsDouble();
            delaysWithJitter.add((long) (meanDelayMs * jitter));
        }

        // sort from shortest to longest
        delaysWithJitter.sort(null);

        // compute the delay step needed to travel from one request to the next
        List<Long> delaysStepped = new ArrayList<>();
        // For example, mean 10000 with jitters 0.8, 1.2, 0.9 sorts to 8000, 9000, 12000 and yields
        // steps 8000, 1000, 3000.
        delaysStepped.add(delaysWithJitter.get(0));
        for (int i = 1; i < delaysWithJitter.size(); i++) {
            long delay = delaysWithJitter.get(i);
            long prevDelay = delaysWithJitter.get(i - 1);
            delaysStepped.add(delay - prevDelay);
        }

        return delaysStepped;
    }

    /**
     * A null response or status line becomes an IOException, which ends the retry loop.
     */
    private static int extractStatusCode(HttpResponse response) throws IOException {
        if (response == null) {
            throw new IOException("Failed to get a response");
        }

        if (response.getStatusLine() == null) {
            throw new IOException("Failed to get status code");
        }

        return response.getStatusLine().getStatusCode();
    }

    /**
     * Protected method for getting the current time, as milliseconds since epoch.
     *
     * @return Current time, as milliseconds since epoch.
     */
    protected long nowAsMilli() {
        // Overriding this changes both reset-header checks and delay arithmetic.
        return Instant.now().toEpochMilli();
    }

    /**
     * Protected and overridable method for waiting, in subclasses of RetryHandler.
     *
     * @param delayMS delay, in milliseconds.
     * @throws InterruptedException if the thread is interrupted whilst waiting.
     */
    protected void waitMs(long delayMS) throws InterruptedException {
        // Can occur if the retry-after header is in the past or initialized incorrectly
        if (delayMS <= 0) {
            // Object.wait(0) would wait with no timeout, and a negative value throws
            // IllegalArgumentException.
            delayMS = 1;
        }
        //use instead of Thread.sleep to allow a waiting request to be interrupted
        synchronized (delayLock) {
            delayLock.wait(delayMS);
        }
    }

    private static double getJitter() {
        // The upper bound is exclusive.
        return ThreadLocalRandom.current().nextDouble(JITTER_ORIGIN, JITTER_BOUND);
    }
}
