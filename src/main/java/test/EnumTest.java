/*
 * Tries out generic helpers over enum types. One parses "key:value" arguments into an enum-keyed
 * map; the other maps each constant to its declaration index as a string. main prints that mapping
 * for two sample enums.
 */
package test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class EnumTest {

    private enum TestEnum1 {
        RED, BLUE, GREEN
    }

    private enum TestEnum2 {
        RED2, BLUE2, GREEN2
    }

    /**
     * Each argument must split on ':' into exactly two parts. "blue:5" maps BLUE to "5", while
     * "a:b:c" and "blue:" are ignored, since split drops the trailing empty part and leaves one.
     * Keys match constant names case-insensitively, and a repeated key keeps the later value.
     */
    public static <E extends Enum<E>> Map<E, String> parseKeyValue(String[] args, Logger logger, Class<E> enumType) {
        Map<E, String> paramValues = new HashMap<>();
        for (String arg : args) {
            logger.info("Parsing argument [{}]", arg);
            String[] split = arg.split(":");
            if (split.length == 2) {
                String key = split[0];
                for (E paramNames : enumType.getEnumConstants()) {
                    if (key.equalsIgnoreCase(paramNames.name())) {
                        String value = split[1];
                        paramValues.put(paramNames, value);
                        logger.info("{}=[{}]", key, value);
                    }
                }
            }
        }
        return paramValues;
    }

    /**
     * Values are the index as text, e.g. TestEnum1 gives RED→"0", BLUE→"1", GREEN→"2".
     */
    private static <E extends Enum<E>> Map<E, String> enumToMap(Class<E> enumType) {
        HashMap result = new HashMap();
        List<E> orderReceiptKeys = Arrays.asList(enumType.getEnumConstants());
        for (int i = 0; i < orderReceiptKeys.size(); i++) {
            System.out.println(orderReceiptKeys.get(i));
            result.put(orderReceiptKeys.get(i), String.valueOf(i));
        }

        return result;
    }

    public static void main(String[] args) throws Exception {
        try {
            System.out.println("\nenum 1\n");
            Map<TestEnum1, String> map = enumToMap(TestEnum1.class);
            // HashMap iteration order is not tied to declaration order, so the lines may print in
            // any order.
            for (Object k : map.keySet()) {
                System.out.println(k.toString() + "=>" + map.get(k));
            }

            System.out.println("\nenum 2\n");
            Map<TestEnum2, String> mapEnum2 = enumToMap(TestEnum2.class);
            for (Object k : mapEnum2.keySet()) {
                System.out.println(k.toString() + "=>" + mapEnum2.get(k));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
