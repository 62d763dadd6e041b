/*
 * Lets Gson read and write VaccineIntegerRuntime as a bare JSON number.
 */
package obvetra.application.evvolin.data.vaccine;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class VaccineIntegerTypeAdapter implements JsonDeserializer<VaccineListItem.VaccineIntegerRuntime>, JsonSerializer<VaccineListItem.VaccineIntegerRuntime> {


    @Override
    public JsonElement serialize(VaccineListItem.VaccineIntegerRuntime src, Type typeOfSrc, JsonSerializationContext context) {
        // Writes the wrapped int, so a value that was non-numeric in the source is written back as
        // 0.
        return new JsonPrimitive(src.getValue());
    }

    @Override
    public VaccineListItem.VaccineIntegerRuntime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Starts at 0, so a string such as "-" that getAsInt cannot parse yields 0, while a
        // numeric string such as "3" still gives 3.
        int result = 0;
        try {
            result = json.getAsInt();
        }catch (NumberFormatException e){
            // non-numeric values fall back to 0
        }

        return new VaccineListItem.VaccineIntegerRuntime(result);
    }

}
