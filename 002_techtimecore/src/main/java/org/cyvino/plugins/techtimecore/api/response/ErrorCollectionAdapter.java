/*
 * Converts error payloads to and from ErrorCollection with Gson. Reading accepts either a JSON
 * object or a bare string, so both error shapes end up as one type. Writing goes through a plain
 * Gson instance rather than the one this adapter is registered in.
 */
package org.cyvino.plugins.techtimecore.api.response;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.cyvino.plugins.techtimecore.api.response.entities.ErrorCollection;

class ErrorCollectionAdapter extends TypeAdapter<ErrorCollection>
{
    private static final Gson GSON = new Gson();

    private final TypeAdapter<JsonElement> elementTypeAdapter = GSON.getAdapter(JsonElement.class);

    public ErrorCollectionAdapter()
    {
    }

    @Override
    public void write(JsonWriter out, ErrorCollection value) throws IOException
    {
        if (value == null)
        {
            out.nullValue();
        }
        else
        {
            JsonElement jsonElement = GSON.toJsonTree(value);
            elementTypeAdapter.write(out, jsonElement);
        }
    }

    @Override
    public ErrorCollection read(JsonReader in) throws IOException
    {
        JsonToken jsonToken = in.peek();
        if (jsonToken == JsonToken.NULL)
        {
            in.nextNull();
            return null;
        }
        else if (jsonToken == JsonToken.BEGIN_OBJECT)
        {
            // The plain GSON has no adapter for ErrorCollection, so the object is mapped by its
            // fields and this adapter is not entered again.
            return GSON.fromJson(in, ErrorCollection.class);
        }
        else if (jsonToken == JsonToken.STRING)
        {
            // A bare string such as "Not found" becomes a collection holding that single message.
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addErrorMessagesItem(in.nextString());
            return errorCollection;
        }
        else
        {
            // Numbers, booleans and arrays are rejected rather than coerced.
            throw new JsonParseException("ErrorCollectionAdapter attempted to read a non object or String token: " + jsonToken);
        }
    }
}
