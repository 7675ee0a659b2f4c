/*
 * Checks that DefaultOmittingSerializationUtil.omitDefault drops every entry of a parsed JSON map
 * that matches the defaults, recursing into nested maps and lists, while leaving its input map
 * untouched.
 */
package be.zalbera.ilabt.jfed.util.common;

import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DefaultOmittingSerializationUtilTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static Map<String, ?> read(String json) throws Exception {
        // Swaps single quotes for double quotes so the test JSON can be written inline without
        // escaping.
        return MAPPER.readValue(json.replace('\'', '"'), Map.class);
    }

    @Test
    void omitsValuesEqualToDefaultsAndWhatIsLeftEmpty() throws Exception {
        String targetJson = "{'hello': 'world', 'list': ['first', 'second'], 'out': {'there': 'outworld', 'extra': 'x'},"
                + " 'empty': {'a': 'b'}, 'mixed': [[], {'x': 1}, {'a': 1, 'b': 2, 'c': {'d': 3}}, ['e']], 'gone': null}";
        Map<String, ?> target = read(targetJson);
        Map<String, ?> defaults = read("{'hello': 'world', 'list': ['first', 'second'], 'out': {'there': 'world'},"
                + " 'empty': {'a': 'b'}, 'mixed': [[], {'x': 1}, {'a': 1, 'c': {'d': 3}}]}");

        Map<String, ?> res = DefaultOmittingSerializationUtil.omitDefault(target, defaults);

        // Equal keys vanish, 'out' stays whole because 'there' differs, 'mixed' loses its
        // default-matching items and keys, and the null 'gone' disappears.
        assertEquals(read("{'out': {'there': 'outworld', 'extra': 'x'}, 'mixed': [{'b': 2}, ['e']]}"), res);
        assertEquals(read(targetJson), target);
        assertEquals(Map.of(), DefaultOmittingSerializationUtil.omitDefault(read("{}"), read("{}")));
    }
}
