/*
 * Maps an Apache HttpClient response to a result of type R by matching its status code against a
 * chain of handlers. Callers chain handleStatus or handleExceptionalStatus calls and finish with
 * get. Each handler names a code and supplies either a body type with a mapper, or a supplier. The
 * first handler whose code matches stores its result and sets a flag, so later handlers in the
 * chain are skipped. get then drains the entity and returns that result, or throws if nothing
 * matched.
 */
package org.cyvino.plugins.techtimecore.api.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.cyvino.plugins.techtimecore.api.response.entities.ErrorCollection;

public class ResponseProcessor<R>
{
    public final static Logger log = LoggerFactory.getLogger(ResponseProcessor.class);

    /**
     * Shared by all instances. The registered adapter lets ErrorCollection values in a body be
     * either an object or a string.
     */
    private static final Gson gson = new GsonBuilder().registerTypeAdapter(ErrorCollection.class, new ErrorCollectionAdapter()).create();
    private final HttpResponse response;
    /**
     * Stays null until a matching handler runs. A mapper or supplier that returns null also leaves
     * it null, and get returns it as is.
     */
    private R processed = null;
    /**
     * Once true, every later handle call returns at once without reading the status or the body.
     */
    private boolean responseIsHandled = false;

    public ResponseProcessor(HttpResponse response)
    {
        this.response = response;
    }

    public <T> ResponseProcessor<R> handleStatus(int code, Class<T> responseEntityType, Function<T, R> mapper) throws RequestFailedException
    {
        return handleStatus(code, (Type) responseEntityType, mapper);
    }

    public <T> ResponseProcessor<R> handleStatus(int code, Type responseEntityType, Function<T, R> mapper) throws RequestFailedException
    {
        if (responseIsHandled)
        {
            return this;
        }
        // For a 404 response, a chain handling 200 then 404 skips the first call and parses the
        // body in the second.
        if (extractStatusCode(response) == code)
        {
            InputStream responseContent = extractResponseContent(response);
            processed = mapper.apply(parseJson(responseContent, responseEntityType));
            responseIsHandled = true;
        }
        return this;
    }

    public ResponseProcessor<R> handleStatus(int code, Supplier<R> supplier) throws RequestFailedException
    {
        if (responseIsHandled)
        {
            return this;
        }
        if (extractStatusCode(response) == code)
        {
            // No body is read here, so the entity stays untouched until get drains it.
            processed = supplier.get();
            responseIsHandled = true;
        }
        return this;
    }

    /**
     * Works like handleStatus, but the mapper may throw a checked exception E, which leaves the
     * chain unwrapped.
     */
    public <T, E extends Exception> ResponseProcessor<R> handleExceptionalStatus(int code, Class<T> responseEntityType, Exceptional.Function<T, R, E> mapper) throws E, RequestFailedException
    {
        return handleExceptionalStatus(code, (Type) responseEntityType, mapper);
    }

    public <T, E extends Exception> ResponseProcessor<R> handleExceptionalStatus(int code, Type responseEntityType, Exceptional.Function<T, R, E> mapper) throws E, RequestFailedException
    {
        if (responseIsHandled)
        {
            return this;
        }
        if (extractStatusCode(response) == code)
        {
            InputStream responseContent = extractResponseContent(response);
            processed = mapper.apply(parseJson(responseContent, responseEntityType));
            responseIsHandled = true;
        }
        return this;
    }

    public <E extends Exception> ResponseProcessor<R> handleExceptionalStatus(int code, Exceptional.Supplier<R, E> supplier) throws E, RequestFailedException
    {
        if (responseIsHandled)
        {
            return this;
        }
        if (extractStatusCode(response) == code)
        {
            processed = supplier.get();
            responseIsHandled = true;
        }
        return this;
    }

    public R get() throws RequestFailedException
    {
        if (!responseIsHandled)
        {
            try
            {
                // This throws "Response has no entity" first when there is no body, so an
                // unhandled bodiless response never reaches the unhandled-code message.
                InputStream responseContent = extractResponseContent(response);
                int code = extractStatusCode(response);
                if (log.isDebugEnabled())
                {
                    // Reading the body for the log consumes the stream. It is only read when debug
                    // logging is enabled.
                    String body = IOUtils.toString(responseContent, StandardCharsets.UTF_8);
                    log.debug("Unhandled response with code {}. Response body: {}", code, body);
                }
                // Drained here too, so an unexpected status still releases the connection.
                EntityUtils.consumeQuietly(response.getEntity());
                throw new RequestFailedException("Unhandled response with code " + code);
            }
            catch (IOException e)
            {
                throw new RequestFailedException("Failed to convert response body to string", e);
            }
        }

        // Drains whatever remains of a handled response. Responses without an entity are skipped.
        if (response.getEntity() != null)
        {
            EntityUtils.consumeQuietly(response.getEntity());
        }

        return processed;
    }

    @Nonnull
    public <T> T parseJson(InputStream responseContent, Type responseEntityType) throws RequestFailedException
    {
        try
        {
            // The reader is not closed here; get drains the entity afterwards.
            return gson.fromJson(new InputStreamReader(responseContent, StandardCharsets.UTF_8), responseEntityType);
        }
        catch (JsonParseException e)
        {
            // Only parse errors are wrapped. getTypeName names generic types in full, such as a
            // parameterized List.
            throw new RequestFailedException("Failed to deserialize response body to type " + responseEntityType.getTypeName(), e);
        }
    }

    @Nonnull
    private static InputStream extractResponseContent(HttpResponse response) throws RequestFailedException
    {
        if (response == null)
        {
            throw new RequestFailedException("Failed to get a response");
        }

        if (response.getEntity() == null)
        {
            throw new RequestFailedException("Response has no entity");
        }

        try
        {
            InputStream content = response.getEntity().getContent();
            if (content == null)
            {
                throw new RequestFailedException("Response has no body content");
            }
            return response.getEntity().getContent();
        }
        catch (IOException e)
        {
            throw new RequestFailedException(e);
        }
    }

    /**
     * A null response or status line fails with RequestFailedException before any handler compares
     * codes.
     */
    private static int extractStatusCode(HttpResponse response) throws RequestFailedException
    {
        if (response == null)
        {
            throw new RequestFailedException("Failed to get a response");
        }

        if (response.getStatusLine() == null)
        {
            throw new RequestFailedException("Failed to get status code");
        }

        return response.getStatusLine().getStatusCode();
    }

}
