/*
 * Turns simulator input lines, each describing one monitor's measurements, contextuals, host
 * resources and process resources, into JSON tuples. A line is first parsed into a marker map
 * keyed by placeholder names such as MEASURMENT_n and CONTEXTUAL_n. In the instance path, ids come
 * from the in-memory MonitorsData lookups; in the static path, they come from database queries.
 * The map is then rendered through Freemarker templates or through Tuple and Measurment objects.
 * handleMeasurement and handleContextual return a running counter, so accepted entries are
 * numbered from 1 with no gaps. Unknown keys are warned about once each through static sets. The
 * constructor loads the static template strings, so it must run before the template-based methods.
 */
package com.evvirex.agentSimulator.simulator.messages.arc;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.Simulator;
import com.evvirex.agentSimulator.simulator.model.Measurment;
import com.evvirex.agentSimulator.simulator.model.Tuple;
import com.evvirex.agentSimulator.simulator.monitorsData.DBTableArcGenerator;
import com.evvirex.agentSimulator.simulator.monitorsData.MonitorsData;
import com.evvirex.agentSimulator.simulator.services.PreProcessTupleService;
import com.evvirex.agentSimulator.simulator.util.DbUtil;
import com.evvirex.agentSimulator.simulator.util.RandUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArcTupleBuilder {

	/**
	 * Copied from Configuration when the class is initialised, so a later change to
	 * Configuration.FILE_VALUES_DELIMITER is not seen here.
	 */
	static String FILE_VALUES_DELIMITER = Configuration.FILE_VALUES_DELIMITER;

	private static final Logger logger = LoggerFactory.getLogger(ArcTupleBuilder.class);

	static final String RESOURCES_ARC_GENERIC_FREEMARKER_ARC_JSON = "arc/generic_Freemarker_Arc.json";

	/**
	 * Shared by every instance and used only to decrypt input lines when
	 * Configuration.USE_TUPLES_ENCRYPTION is set.
	 */
	static PreProcessTupleService preProcessTupleService = new PreProcessTupleService();

	/**
	 * Holds the measurement keys already rejected, so each unknown key logs its warning only once
	 * for the life of the JVM.
	 */
	private static Set<String> invalidMeasurements = new HashSet<>();

	/**
	 * Same role as invalidMeasurements, but for contextual keys built by
	 * DBTableArcGenerator.generateCtxKey.
	 */
	private static Set<String> invalidContextuals = new HashSet<>();

	/**
	 * Template texts kept in static fields so they are read once and shared by all instances; they
	 * stay null until a constructor call loads them.
	 */
	private static String ftlTuples, ftlActivity, ftlMeasurment, ftlMeasurmentSet;

	/**
	 * Marker-map key under which a raw availability value is stored;
	 * generateAccumulatedArcTupleByGson reads it back.
	 */
	final String AVAILABILITY_STR = "Availability";

	public ArcTupleBuilder() {
		// load the freemarker files int Strings, so no need to read them
		// everytime
		try {
			// Only the last template loaded is tested. If any earlier load threw, this one is
			// still null, so the next constructor call reloads all four.
			if (ftlMeasurmentSet == null) {
				ftlTuples = new TestResource("arc/tuples_template.ftl").getAsString();
				ftlActivity = new TestResource("arc/activity_template.ftl").getAsString();
				ftlMeasurment = new TestResource("arc/measurement_template.ftl").getAsString();
				ftlMeasurmentSet = new TestResource("arc/measurement_set_template.ftl").getAsString();
				logger.info("Load OK all ftl files ");
			}
		} catch (Exception e) {
			// The failure is only logged. The object is still created, and a later constructor
			// call retries the load.
			logger.error("Fail to load ftlTuples files !!! " + e.getMessage());
		}
	}

	/**
	 * Mutates the caller's map: a String value still containing VALUE is replaced when its key
	 * contains MEASURMENT and VALUE, or CONTEXTUAL and VALUE. For example,
	 * MEASURMENT_2_VALUE="[VALUE]" becomes a number from RandUtil.randInt(10, 30), while
	 * MEASURMENT_2 is left alone because its key lacks VALUE. The filled map is then rendered
	 * through the generic JSON template.
	 */
	public static String testGenerateArcTupleWithPredefinedMarkers(Map<String, Object> markersHash) throws Exception {
		// randomize or obtain for download the correct MEASURMENT_x_VALUEs and
		// CONTEXTUAL_x_VALUEs
		// and generate new arcTupple with the current ts
		markersHash.put("TIMESTAMP_PLACE_HOLDER", String.valueOf(System.currentTimeMillis()));
		// The timestamp is added before this loop because adding a new key during keySet iteration
		// would break the iteration. Replacing the value of an existing key, as done below, does
		// not.
		for (String key : markersHash.keySet()) {
			Object measurementSets = markersHash.get(key);

			if (measurementSets instanceof String && key.contains("MEASURMENT") && key.contains("VALUE")
					&& ((String) measurementSets).contains("VALUE")) {
				markersHash.put(key, String.valueOf(RandUtil.randInt(10, 30)));
			}
		}

		for (String key : markersHash.keySet()) {
			Object ctxSets = markersHash.get(key);

			if (ctxSets instanceof String && key.contains("CONTEXTUAL") && key.contains("VALUE")
					&& ((String) ctxSets).contains("VALUE")) {
				// Contextual placeholders get a random string whose length is drawn from
				// RandUtil.randInt(3, 12).
				markersHash.put(key, RandUtil.randomString(RandUtil.randInt(3, 12)));
			}
		}

		String jsonFileTransformed = new TestResource(RESOURCES_ARC_GENERIC_FREEMARKER_ARC_JSON)
				.getAbsolutePath(markersHash);
		return jsonFileTransformed;
	}

	/**
	 * every line of the file contains all parameters needed to create a valid
	 * tupple
	 * 
	 * @param line
	 * @return hashmap with {"TIMESTAMP_PLACE_HOLDER",
	 *         "PHYSICAL_ID_PLACE_HOLDER", "VIRTUAL_ID_PLACE_HOLDER",
	 *         "MONITOR_ID_PLACE_HOLDER", "ACTIVITY_ID_PLACE_HOLDER",
	 *         "APP_TYPE_ID_PLACE_HOLDER","Availability","MEASURMENT_x",
	 *         "MEASURMENT_x_VALUE",
	 *         "CONTEXTUAL_x","CONTEXTUAL_x_VALUE", ...} where x = 1,2,3...
	 */
	public HashMap<String, Object> testConstructHashValuesForArcLine(String line) {

		// The trailing braces make an anonymous HashMap subclass; it behaves like a plain HashMap.
		HashMap<String, Object> values = new HashMap<String, Object>() {
		};

		// Element 0 is the monitor prefix, and element 1 holds the measurement items followed by
		// the CONTEXTUALS part.
		String[] measurementsSplit = line.split("measurements");

		// This method splits the header fields on a literal comma, not on FILE_VALUES_DELIMITER;
		// field 1 is the monitor name.
		String monitorName = line.split(",")[1];
		String monitorType = line.split(",")[2];

		if (measurementsSplit.length > 1) {
			String prefix = measurementsSplit[0];
			// substring(1) drops the single separator character right after the word
			// "measurements", e.g. the colon in "measurements:cpu=5".
			String measurements = measurementsSplit[1].split("CONTEXTUALS")[0].substring(1);
			// The prefix minus its last character (the separator before "measurements") is the
			// monitorsData key. All its entries are copied into values. A prefix with no entry
			// throws NullPointerException here, which is not caught.
			for (String key : MonitorsData.monitorsData.get(prefix.substring(0, prefix.length() - 1)).keySet()) {
				values.put(key, MonitorsData.monitorsData.get(prefix.substring(0, prefix.length() - 1)).get(key));
			}

			int measurementCount = 1; // since the number of measurements differ
										// between monitor types we need
			// some non-dependency to running the following "for" loop. it will
			// add to HashMap starting with index "MEASURMENT_1"
			for (String measurement : measurements.split(FILE_VALUES_DELIMITER)) {
				// Measurement keys in this method are built with generateOldMaKey from the monitor
				// name and the item name before "=". An item without "=" and a value throws
				// ArrayIndexOutOfBoundsException.
				String measurementKey = DBTableArcGenerator.generateOldMaKey(monitorName, measurement.split("=")[0]);
				String measurementValue = measurement.split("=")[1];

				// The counter comes back advanced only when handleMeasurement accepted the item,
				// so rejected names leave no gaps in the numbering.
				measurementCount = handleMeasurement(values, line, measurementCount, measurementKey, measurementValue);
			}
		} else {
			logger.info("No measurements in line={}", line);
		}
		String[] contextuals = line.split("CONTEXTUALS");
		if (contextuals.length > 1) {
			int contextualCount = 1; // read comment of
										// measurementCount = 1

			for (String contextual : contextuals[1].substring(1).split(FILE_VALUES_DELIMITER)) {
				// Like measurements, every contextual item must be name=value; a missing value
				// throws here.
				String contextualKey = contextual.split("=")[0];
				String contextualValue = contextual.split("=")[1];
				contextualCount = handleContextual(values, line, contextualCount, contextualKey, contextualValue,
						monitorName);
			}
		} else {
			logger.info("No contextuals in line={}", line);
		}

		return values;
	}

	/**
	 * every line of the file contains all parameters needed to create a valid
	 * tupple
	 * 
	 * @param lines
	 * @return hashmap with {"TIMESTAMP_PLACE_HOLDER",
	 *         "PHYSICAL_ID_PLACE_HOLDER", "VIRTUAL_ID_PLACE_HOLDER",
	 *         "MONITOR_ID_PLACE_HOLDER", "ACTIVITY_ID_PLACE_HOLDER",
	 *         "APP_TYPE_ID_PLACE_HOLDER","Availability","MEASURMENT_x",
	 *         "MEASURMENT_x_VALUE",
	 *         "CONTEXTUAL_x","CONTEXTUAL_x_VALUE", ...} where x = 1,2,3...
	 */
	public HashMap<String, Object> constructAccumulatedHashValuesForArcLine(List<String> lines) {

		// One map is shared by all lines in the list. Counters restart at 1 for each line, so each
		// line rewrites MEASURMENT_1 and CONTEXTUAL_1 onward in this shared map.
		HashMap<String, Object> values = new HashMap<String, Object>() {
		};

		// Collects one rendered measurement fragment per line when the freemarker transform is
		// active.
		List<String> measurementSets = new ArrayList<>();

		for (String line : lines) {
			if (Configuration.USE_TUPLES_ENCRYPTION) {
				// Decryption happens before any parsing, so every split below works on the plain
				// line.
				line = preProcessTupleService.decryptLine(line, FILE_VALUES_DELIMITER);
			}
			String measurements = null;
			try {
				String prefix = line.split("measurements")[0];
				measurements = line.split("measurements")[1].split("CONTEXTUALS")[0].substring(1);
				// The monitorsData key is the prefix with delimiters turned into commas and its
				// last character removed.
				HashMap<String, String> monitorsDataKey = MonitorsData.monitorsData.get(
						prefix.replaceAll(FILE_VALUES_DELIMITER, ",").substring(0,
								prefix.replaceAll(FILE_VALUES_DELIMITER, ",").length() - 1));
				if (monitorsDataKey == null) {
					// Falls back to the same key with BuiltInProcessResources renamed to
					// ProcessResources before giving up.
					prefix = prefix.replace("BuiltInProcessResources", "ProcessResources");
					monitorsDataKey = MonitorsData.monitorsData.get(
							prefix.replaceAll(FILE_VALUES_DELIMITER, ",").substring(0,
									prefix.replaceAll(FILE_VALUES_DELIMITER, ",").length() - 1));
				}
				// If both lookups return null, this throws NullPointerException. It is handled
				// below by returning null for the whole call.
				for (String key : monitorsDataKey.keySet()) {
					values.put(key, monitorsDataKey.get(key));
				}

			} catch (NullPointerException npe) {
				logger.error("constructAccumulatedHashValuesForArcLine: NullPointerException processing line=" + line
						+ "\n ====>>>>>> Check your Monitor setting !!!");
				// A null result aborts the whole batch; both generateAccumulatedArcTuple variants
				// pass the null straight back to their caller.
				return null;
			} catch (Exception e) {
				logger.error("constructAccumulatedHashValuesForArcLine: Exception\n{}\nline={}", e, line);
				// Any other parse error (for example, no "measurements" marker) stops the
				// simulator. Work on this line still continues, and with measurements still null,
				// the measurement step below fails and is only logged.
				Simulator.stop();
			}

			try {
				int measurementCount = 1;
				if (measurements.length() > 0) {
					for (String measurement : measurements.split(FILE_VALUES_DELIMITER)) {
						String measurementKey = measurement.split("=")[0];
						String measurementValue = measurement.split("=")[1];

						measurementCount = handleMeasurement(values, line, measurementCount, measurementKey,
								measurementValue);
					}
				}
			} catch (Exception e) {
				logger.error("constructAccumulatedHashValuesForArcLine: getting measurements. Exception\n{}\nline={}", e,
						line);
			}
			try {
				// When a hostResources section follows, contextuals are read only from the text
				// before it, so host items are not mistaken for contextuals.
				String contextualsPart = line.contains(FILE_VALUES_DELIMITER + "hostResources:")
						? line.split(FILE_VALUES_DELIMITER + "hostResources:")[0] : line;
				String[] contextuals = line.contains(FILE_VALUES_DELIMITER + "hostResources:")
						? line.split(FILE_VALUES_DELIMITER + "hostResources:")[0].split("CONTEXTUALS")
						: line.split("CONTEXTUALS");
				int contextualCount = 1;
				// Requires exactly one CONTEXTUALS marker and more than just the separator
				// character after it.
				if (contextuals.length == 2 && contextuals[1].length() > 1) {
					for (String contextual : contextualsPart.split("CONTEXTUALS")[1].substring(1)
							.split(FILE_VALUES_DELIMITER)) {
						// Repairs JSON-like contextual values: doubled quotes collapse, comma
						// placeholders turn back into commas, and quotes hugging the braces are
						// removed. For example, "{""k"":""v""}" with its outer quotes becomes
						// {"k":"v"}.
						if (contextual.contains("{")
								&& (contextual.contains("ActiveTime")
										|| contextual.contains(Configuration.commaPlaceHolder))) {
							contextual = contextual.replaceAll("\\\"\\\"", "\\\"")
									.replaceAll(Configuration.commaPlaceHolder, ",").replaceAll("\"\\{", "{")
									.replaceAll("\\}\\\"", "}");
						}
						String contextualKey = contextual.split("=")[0];
						// Only the text between the first and second "=" is kept as the value; an
						// item with no "=" gets an empty value here instead of failing.
						String contextualValue = contextual.split("=").length > 1 ? contextual.split("=")[1] : "";
						// The monitor name is the second delimiter-separated field of the line.
						String monitorName = line.split(FILE_VALUES_DELIMITER)[1];
						contextualCount = handleContextual(values, line, contextualCount, contextualKey, contextualValue,
								monitorName);
					}
				} else {
					logger.trace("No contextuals in line={}", line);
				}
			} catch (Exception e) {
				logger.error("constructAccumulatedHashValuesForArcLine: getting contextuals. Exception\n{}\nline={}", e,
						line);
			}
			try {

				JsonObject jsonHostResources = new JsonObject();
				// Host resource items end where the first processesResources section begins.
				String hostResourcesPart = line.contains(FILE_VALUES_DELIMITER + "processesResources:")
						? line.split(FILE_VALUES_DELIMITER + "processesResources:")[0] : line;
				if (line.contains(FILE_VALUES_DELIMITER + "hostResources:")) {
					for (String hostResources : hostResourcesPart.split(FILE_VALUES_DELIMITER + "hostResources:")[1]
							.split(FILE_VALUES_DELIMITER)) {
						// Each item is name=value. A value containing VALUE becomes a random float
						// from RandUtil.randInt(1, 10); otherwise it is parsed as a float. A
						// non-numeric value throws, and the whole host block is skipped without
						// updating hostResources_measurements.
						Float value = hostResources.split("=")[1].contains("VALUE") ? (float) RandUtil.randInt(1, 10)
								: Float.parseFloat(hostResources.split("=")[1]);
						jsonHostResources.addProperty(hostResources.split("=")[0], value);
					}
				} else {
					logger.trace("No hostResources_measurements in line={}", line);
				}
				if (jsonHostResources.entrySet().size() > 0) {
					values.put("hostResources_measurements", jsonHostResources.toString());
				} else {
					// With no host items, the key still gets a fixed one-entry JSON object, so
					// templates always find it.
					values.put("hostResources_measurements", "{\"HrcCpuUtilization\": 1.6 }");
				}
			} catch (Exception e) {
				logger.error(
						"constructAccumulatedHashValuesForArcLine: getting host resources measurements. Exception\n{}\nline={}",
						e, line);
			}
			try {

				String processesResources = "";
				if (line.contains(FILE_VALUES_DELIMITER + "processesResources:")) {
					JsonArray prcMeasurmentList = new JsonArray();
					// Limit 2 takes everything after the first marker; each later marker then
					// starts another process block. For example,
					// "processesResources:name=a…id=1…cpu=2…processesResources:name=b…" yields two
					// blocks.
					for (String prc : line.split(FILE_VALUES_DELIMITER + "processesResources:", 2)[1]
							.split(FILE_VALUES_DELIMITER + "processesResources:")) {

						JsonObject jsonPrcResources = new JsonObject();

						JsonObject prcMeasurments = new JsonObject();
						// name and id (any case) become ProcessName and ProcessId; every other
						// item becomes a numeric entry under measurements, e.g.
						// [{"ProcessName":"a","ProcessId":"1","measurements":{"cpu":2.0}}].
						for (String key : prc.split(FILE_VALUES_DELIMITER)) {
							if (key.split("=")[0].equalsIgnoreCase("name")) {
								jsonPrcResources.addProperty("ProcessName", key.split("=")[1]);
							} else if (key.split("=")[0].equalsIgnoreCase("id")) {
								jsonPrcResources.addProperty("ProcessId", key.split("=")[1]);
							} else {
								prcMeasurments.addProperty(key.split("=")[0],
										Float.valueOf(key.split("=")[1].contains("VALUE") ? RandUtil.randInt(1, 10)
												: Float.parseFloat(key.split("=")[1])));
							}
						}
						jsonPrcResources.add("measurements", prcMeasurments);
						prcMeasurmentList.add(jsonPrcResources);
						// Rewritten after every block, so it ends as the JSON text of the full
						// array.
						processesResources = prcMeasurmentList.toString();
					}

				} else {
					logger.trace("No PrcResources_measurements in line={}", line);
				}

				// The key is set only when the section exists, so a value from an earlier line in
				// the same map is otherwise left in place.
				if (line.contains(FILE_VALUES_DELIMITER + "processesResources:")) {
					values.put("processesResources", processesResources);
				}
			} catch (Exception e) {
				logger.error(
						"constructAccumulatedHashValuesForArcLine: getting host resources measurements. Exception\n{}\nline={}",
						e, line);
			}

			if (Configuration.arcTransformTemplate == Configuration.ArcTransformTemplate.freemarker) {
				// Each line gets a fresh timestamp before its fragment is rendered from the
				// current contents of values.
				values.put("TIMESTAMP_PLACE_HOLDER", String.valueOf(System.currentTimeMillis()));
				try {
					measurementSets.add(FreemarkerUtil.transformStringToString(ftlMeasurment, values));
				} catch (Exception e) {
					logger.error(
							"constructAccumulatedHashValuesForArcLine: transformStringToString. Exception\n{}\nline={}",
							e, line);
				}
				// The growing list is stored in the map, so the next line's render and the final
				// set render both see all fragments so far.
				values.put("measurementSet", measurementSets);
			}
		}

		if (Configuration.arcTransformTemplate == Configuration.ArcTransformTemplate.freemarker) {

			try {
				// The final render wraps every per-line fragment with the measurement-set template
				// and stores the resulting text under measurementSets.
				values.put("measurementSets", FreemarkerUtil.transformStringToString(ftlMeasurmentSet, values));
			} catch (Exception e) {
				logger.error("constructAccumulatedHashValuesForArcLine: transformStringToString. Exception\n{}", e);
			}
		}
		return values;
	}

	/**
	 * Resolves a contextual name to its type id via MonitorsData.contextualsData, using a key
	 * built from the monitor name. A match is stored as CONTEXTUAL_n and CONTEXTUAL_n_VALUE, and
	 * the method returns n+1. An unknown name is warned about once and leaves the count unchanged.
	 */
	public int handleContextual(HashMap<String, Object> values, String line, int contextualCount, String contextualKey,
			String contextualValue, String monitorName) {
		String ctxWithMonitorKey = DBTableArcGenerator.generateCtxKey(monitorName, contextualKey);

		String ctxTypeId = MonitorsData.contextualsData.get(ctxWithMonitorKey);
		if (ctxTypeId != null) {
			values.put("CONTEXTUAL_" + contextualCount, ctxTypeId);
			// Only the literal "[VALUE]" is replaced, with a number from RandUtil.randInt(100,
			// 200); any other value is kept as is.
			contextualValue = contextualValue.contains("VALUE")
					? contextualValue.replaceAll("\\[VALUE\\]", String.valueOf(RandUtil.randInt(100, 200)))
					: contextualValue;
			if (contextualValue.contains("\"")) {
				// Quotes are escaped so the value can sit inside a JSON string in the template;
				// for example, {"a":1} becomes {\"a\":1}.
				contextualValue = StringEscapeUtils.escapeJava(contextualValue);
			}
			values.put("CONTEXTUAL_" + contextualCount + "_VALUE", contextualValue);
			contextualCount++;
		} else {
			if (!invalidContextuals.contains(ctxWithMonitorKey)) {
				invalidContextuals.add(ctxWithMonitorKey);
				logger.warn("Illegal contextual=[{}]\nLine={}", ctxWithMonitorKey, line);
			}
		}
		return contextualCount;
	}

	/**
	 * Availability (any case) goes straight to the Availability key without using the counter.
	 * Other names are looked up by a key built from the first three delimiter-separated fields of
	 * the line plus the name. For example, with count 3 and an accepted value "[VALUE]",
	 * MEASURMENT_3 gets the type id, MEASURMENT_3_VALUE gets a number from 10 to 30, and 4 is
	 * returned.
	 */
	public int handleMeasurement(HashMap<String, Object> values, String line, int measurementCount,
			String measurementKey, String measurementValue) {

		if (!measurementKey.equalsIgnoreCase("Availability")) {
			String maKeyByAppName = DBTableArcGenerator.generateMaKey(line.split(FILE_VALUES_DELIMITER)[0],
					line.split(FILE_VALUES_DELIMITER)[1], line.split(FILE_VALUES_DELIMITER)[2], measurementKey);
			String maTypeId = MonitorsData.measurementsData.get(maKeyByAppName);

			if (maTypeId != null) {
				measurementValue = measurementValue.contains("VALUE") ? String.valueOf(RandUtil.randInt(10, 30))
						: measurementValue;
				// A value containing ";" whose type id is the string 16 is stored as availability
				// instead of a numbered measurement, and the counter does not advance.
				if (maTypeId.equals("16") && measurementValue.contains(";")) {
					values.put(AVAILABILITY_STR, measurementValue);
				} else {
					values.put("MEASURMENT_" + measurementCount, maTypeId);
					values.put("MEASURMENT_" + measurementCount + "_VALUE", measurementValue);
					measurementCount++;
				}
			} else {
				// Unknown keys are warned about only the first time they are seen.
				if (!invalidMeasurements.contains(maKeyByAppName)) {
					invalidMeasurements.add(maKeyByAppName);
					logger.warn("Illegal measurement=[{}]\nLine={}", maKeyByAppName, line);
				}
			}
		} else {
			values.put(AVAILABILITY_STR, measurementValue);
		}

		return measurementCount;
	}

	/**
	 * Each line is handled alone, as a one-element list, so its marker map and measurementSet hold
	 * only that line's data. Each rendered activity is collected, and all are wrapped by the
	 * tuples template. If any line's monitor lookup fails, the result is null.
	 */
	public String generateAccumulatedArcTuple(List<String> arcTuppleLines, Integer globalEpId, Integer virtualEpId)
			throws Exception {

		HashMap<String, Object> markerValuesToSend = null;
		HashMap<String, Object> outputMarkers = new HashMap<>();
		List<String> tuples = new ArrayList<>();

		// Creating an instance makes sure the static templates are loaded before the first render.
		ArcTupleBuilder arcTupleBuilder = new ArcTupleBuilder();
		for (String line : arcTuppleLines) {
			List<String> lines = Arrays.asList(line);
			// generate HashMap for freemarker
			markerValuesToSend = arcTupleBuilder.constructAccumulatedHashValuesForArcLine(lines);
			if (markerValuesToSend == null) {
				return null;
			}

			// Id placeholders are set after parsing, so they override any value of the same key
			// copied from monitorsData.
			markerValuesToSend.put("PHYSICAL_ID_PLACE_HOLDER", String.valueOf(globalEpId));
			markerValuesToSend.put("VIRTUAL_ID_PLACE_HOLDER", String.valueOf(virtualEpId));

			tuples.add(FreemarkerUtil.transformStringToString(ftlActivity, markerValuesToSend));
			// The same list object is put each time; the final render sees every activity.
			outputMarkers.put("tuples", tuples);
		}
		String tupleAsJson = FreemarkerUtil.transformStringToString(ftlTuples, outputMarkers);
		return tupleAsJson;

	}

	/**
	 * Builds {"tuples":[…]} by hand, appending each Tuple's JSON followed by a comma. The app
	 * type, monitor and activity placeholders must be present and integer-valued in the marker
	 * map; otherwise, Integer.valueOf or toString throws out of the method.
	 */
	public String generateAccumulatedArcTupleByGson(List<String> arcTuppleLines, Integer globalEpId, Integer virtualEpId)
			throws Exception {

		StringBuilder json = new StringBuilder();
		json.append("{\"tuples\":[");

		HashMap<String, Object> markerValues = null;
		ArcTupleBuilder arcTupleBuilder = new ArcTupleBuilder();
		for (String line : arcTuppleLines) {
			List<String> lines = Arrays.asList(line);
			// generate HashMap
			markerValues = arcTupleBuilder.constructAccumulatedHashValuesForArcLine(lines);
			if (markerValues == null) {
				return null;
			}

			Tuple tuple = new Tuple<>(globalEpId, virtualEpId,
					Integer.valueOf(markerValues.get("APP_TYPE_ID_PLACE_HOLDER").toString()),
					Integer.valueOf(markerValues.get("MONITOR_ID_PLACE_HOLDER").toString()),
					Integer.valueOf(markerValues.get("ACTIVITY_ID_PLACE_HOLDER").toString()));

			List<Tuple.Contextual> contextuals = new ArrayList<>();
			List<Measurment.MeasurmentValue> MeasurmentSet = new ArrayList<>();
			List<Measurment> AllMeasurments = new ArrayList<>();
			Measurment measurment = new Measurment<>();

			// 0) check availability
			if (markerValues.get(AVAILABILITY_STR) != null) {
				// The raw availability text is passed through unchanged, including values stored
				// by handleMeasurement for type id 16.
				measurment.setAvailability(markerValues.get(AVAILABILITY_STR).toString());
			}
			// 1) check contextuals and measurements
			for (Integer i = 1; i < 10; i++) {
				if (markerValues.get("CONTEXTUAL_" + i) != null) {
					contextuals.add(tuple.getContextual(Integer.valueOf(markerValues.get("CONTEXTUAL_" + i).toString()),
							markerValues.get("CONTEXTUAL_" + i + "_VALUE").toString()));
				}
				if (markerValues.get("MEASURMENT_" + i) != null) {
					// Measurement values must parse as Double; any non-numeric value left in the
					// map throws NumberFormatException.
					MeasurmentSet.add(measurment.getMeasurment(
							Integer.valueOf(markerValues.get("MEASURMENT_" + i).toString()),
							Double.valueOf(markerValues.get("MEASURMENT_" + i + "_VALUE").toString())));
				}
			}

			tuple.setContextuals(contextuals);
			measurment.setMeasurements(MeasurmentSet);
			AllMeasurments.add(measurment);
			tuple.setMeasurementSets(AllMeasurments);
			json.append(tuple.getJson(tuple));
			json.append(",");
		}
		// Removes the trailing comma after the last tuple; with no lines, the result is
		// {"tuples":[]}.
		if (json.toString().endsWith(",")) {
			json.deleteCharAt(json.length() - 1);
		}
		json.append("]}");
		return json.toString();

	}

	/**
	 * check on multiple Monitors In List create a new list with only one line
	 * per monitor.
	 * 
	 * @param arcTuppleLines
	 */
	private List<String> checkOnMultipleMonitorsInList(List<String> arcTuppleLines) {
		HashMap<String, Integer> monitors = new HashMap<>();
		List<String> newArcTuppleLines = new ArrayList<>();
		// Keeps one line per monitor, using the text between two markers as the key. A later
		// duplicate replaces the earlier line at the earlier line's position, so first-seen order
		// is kept; for example, lines A1, B, A2 give A2, B.
		for (int i = 0; i < arcTuppleLines.size(); i++) {
			Integer posStart, posEnd;
			if (Configuration.USE_TUPLES_ENCRYPTION) {
				posStart = (Integer) (arcTuppleLines.get(i).indexOf("\\[", 1));
				posEnd = (Integer) (arcTuppleLines.get(i).indexOf("|", 1));
			} else {
				posStart = (Integer) (arcTuppleLines.get(i).indexOf("TUPLE", 1));
				posEnd = (Integer) (arcTuppleLines.get(i).indexOf("measurements", 1));
			}
			if (monitors.containsKey(arcTuppleLines.get(i).substring(posStart, posEnd))) {
				newArcTuppleLines.set(monitors.get(arcTuppleLines.get(i).substring(posStart, posEnd)),
						arcTuppleLines.get(i));
			} else {
				monitors.put(arcTuppleLines.get(i).substring(posStart, posEnd), newArcTuppleLines.size());
				newArcTuppleLines.add(arcTuppleLines.get(i));
			}
		}

		return newArcTuppleLines;
	}

	/**
	 * generate tuple json on DB-dependent markers
	 * 
	 * @param conn
	 * @param arcTupple
	 *            -- monitor line which comes from file
	 * 
	 * @param globalEpId
	 * @param accountID
	 * @return json tuple
	 * @throws Exception
	 */
	public static String generateArcTuple(Connection conn, String arcTupple, Integer globalEpId, String accountID)
			throws Exception {

		// These empty strings are passed by value, so assignments inside getFreeMarkerMap do not
		// come back here; only the returned map carries the results.
		String ACTIVITY_ID = "";
		String APPLICATION_ID = "";
		String APP_TYPE_ID = "";
		Map<String, String> freeMarkerParams = null;
		try {
			// On an SQLException whose message contains ORA-01000, the lookup is retried once on a
			// fresh connection built from Configuration credentials, and that connection is closed
			// afterwards; any other SQLException is rethrown.
			freeMarkerParams = ArcTupleBuilder.getFreeMarkerMap(conn, arcTupple, globalEpId, accountID, ACTIVITY_ID,
					APPLICATION_ID, APP_TYPE_ID, freeMarkerParams);
		} catch (SQLException e) {
			// ORA-01000: maximum open cursors exceeded
			if (!e.getMessage().contains("ORA-01000"))
				throw e;

			// retry only for ORA-01000 errors
			Connection newConnection = null;
			try {
				System.err.println(
						"Got ORA-01000: maximum open cursors exceeded\nTherefore creating a new connection to db for retry");

				DbUtil dbUtil = new DbUtil(Configuration.dbConn, Configuration.dbUser, Configuration.dbPwd);

				newConnection = dbUtil.getConnection();

				freeMarkerParams = ArcTupleBuilder.getFreeMarkerMap(newConnection, arcTupple, globalEpId, accountID,
						ACTIVITY_ID, APPLICATION_ID, APP_TYPE_ID, freeMarkerParams);

			} catch (Exception e1) {
				throw e1;
			} finally {
				DbUtil.closeConnection(newConnection);
			}
		} finally {
			// The caller's connection is closed in every case, so it must not be reused after this
			// call.
			DbUtil.closeConnection(conn);
		}

		// The marker map is rendered through the generic JSON template, as in
		// testGenerateArcTupleWithPredefinedMarkers.
		String jsonFileTransformed = new TestResource(RESOURCES_ARC_GENERIC_FREEMARKER_ARC_JSON)
				.getAbsolutePath(freeMarkerParams);
		return jsonFileTransformed;
	}

	private static Map<String, String> getFreeMarkerMap(Connection conn, String arcTupple,
			Integer globalEpId, String accountID, String ACTIVITY_ID, String APPLICATION_ID, String APP_TYPE_ID,
			Map<String, String> freeMarkerParams) throws SQLException {
		PreparedStatement statement = null;
		PreparedStatement contextualStatement = null;
		try {
			Map<String, String> CONTEXTUALS = new HashMap<String, String>() {
			};
			Map<String, String> MonitorAttributeName = new HashMap<String, String>() {
			};
			// Field 1 of the line is the application name and field 2 the activity name; both
			// drive the two queries below.
			String appName = arcTupple.split(FILE_VALUES_DELIMITER)[1];
			String query = "select * from application app join transaction tr on app.id=tr.application_id join monitored_attr ma on tr.id=ma.transaction_id join monitor mon on mon.id=app.id where mon.account_id="
					+ "? and app.name=? and tr.name=?";
			statement = conn.prepareStatement(query);
			statement.setString(1, accountID);
			statement.setString(2, appName);
			statement.setString(3, arcTupple.split(FILE_VALUES_DELIMITER)[2]);
			ResultSet result = statement.executeQuery();
			int row = 1;
			while (result.next()) {
				// row is incremented only inside this block, so the ids are taken from the first
				// result row only.
				if (row == 1) {
					APP_TYPE_ID = result.getString("APP_TYPE_ID");
					APPLICATION_ID = result.getString("APPLICATION_ID");
					ACTIVITY_ID = result.getString("TRANSACTION_ID");
					if (APP_TYPE_ID == null) {
						try {
							String appType = result.getString("monitor_type");
							// When the query leaves the app type id null, it is derived from the
							// monitor_type column through ArcTupleMarkersGenerator. If that fails,
							// it is only logged, and the id stays null.
							APP_TYPE_ID = ArcTupleMarkersGenerator.setAppTypeId(appType);
							logger.info("Got null appTypeID from Query for Monitor : " + appType + ", appId="
									+ APPLICATION_ID + ", activityId=" + ACTIVITY_ID);
							logger.info("Now appTypeId=" + APP_TYPE_ID);
						} catch (Exception e) {
							logger.info("getFreeMarkerMap: got null app_type_id and failed filling it in\n", e);
						}
					}
					row++;
				}
				// Issues one extra query per result row to find the attribute type id for that
				// row's NAME.
				MonitorAttributeName.put(result.getString("NAME"), getMonitorAttrTypeId(conn, result.getString("NAME")));
			}

			String queryContextual = "select distinct name, contextual_id , application_name, activity_name from application_view join transaction_contextual on application_view.ACTIVITY_ID=transaction_contextual.transaction_id join monitor mon on mon.id=application_view.application_id  where  application_name="
					+ "? and activity_name=?";
			contextualStatement = conn.prepareStatement(queryContextual);
			contextualStatement.setString(1, appName);
			contextualStatement.setString(2, arcTupple.split(FILE_VALUES_DELIMITER)[2]);
			result = contextualStatement.executeQuery();
			while (result.next()) {
				// Maps each contextual name for this application and activity to its contextual
				// id; the second overload uses this map to fill the CONTEXTUAL_n entries.
				CONTEXTUALS.put(result.getString("NAME"), result.getString("CONTEXTUAL_ID"));
			}
			freeMarkerParams = getFreeMarkerMap(conn, arcTupple, globalEpId, ACTIVITY_ID, APPLICATION_ID, APP_TYPE_ID,
					CONTEXTUALS);

			return freeMarkerParams;
		} catch (SQLException e) {
			throw e;
		} finally {

			if (null != contextualStatement) {
				// Both statements are closed whether the queries succeed or throw.
				contextualStatement.close();
			}
			if (null != statement) {
				statement.close();
			}

		}
	}

	private static Map<String, String> getFreeMarkerMap(Connection conn, String arcTupple,
			Integer globalEpId, String ACTIVITY_ID, String APPLICATION_ID, String APP_TYPE_ID,
			Map<String, String> CONTEXTUALS) throws SQLException {
		Map<String, String> freeMarkerParams = new HashMap<String, String>() {

			private static final long serialVersionUID = 1L;
		};

		// Both physical and virtual placeholders are filled from globalEpId.
		freeMarkerParams.put("PHYSICAL_ID_PLACE_HOLDER", String.valueOf(globalEpId));
		freeMarkerParams.put("VIRTUAL_ID_PLACE_HOLDER", String.valueOf(globalEpId));
		freeMarkerParams.put("MONITOR_ID_PLACE_HOLDER", APPLICATION_ID);
		freeMarkerParams.put("ACTIVITY_ID_PLACE_HOLDER", ACTIVITY_ID);
		freeMarkerParams.put("APP_TYPE_ID_PLACE_HOLDER", APP_TYPE_ID);

		// Field 0 of the line is used as the application type name; any count other than "0" marks
		// the tuple as having availability.
		if (!getHasAvailability(conn, arcTupple.split(FILE_VALUES_DELIMITER)[0]).equalsIgnoreCase("0")) {
			freeMarkerParams.put("AVAILABILITY", "true");
		}

		// This parser splits on "measurements:" and "CONTEXTUALS:" with their colons. Each item's
		// type id comes from the database by name, and a "[value]" (any case) becomes a number
		// from RandUtil.randInt(10, 30).
		if (arcTupple.split("measurements:").length > 1) {
			int count = 1;
			for (String measurement : arcTupple.split("measurements:")[1].split("CONTEXTUALS:")[0]
					.split(FILE_VALUES_DELIMITER)) {

				String maName = measurement.split("=")[0];
				freeMarkerParams.put("MEASURMENT_" + count, getMonitorAttrTypeId(conn, maName));
				String measurementValue = measurement.split("=")[1];
				measurementValue = measurementValue.equalsIgnoreCase("[value]")
						? String.valueOf(RandUtil.randInt(10, 30)) : measurementValue;
				freeMarkerParams.put("MEASURMENT_" + count + "_VALUE", measurementValue);
				count++;

			}
		}
		if (arcTupple.split("CONTEXTUALS:").length > 1) {
			int count = 1;
			for (String contextual : arcTupple.split("CONTEXTUALS:")[1].split(FILE_VALUES_DELIMITER)) {

				// A contextual name missing from the CONTEXTUALS map puts null as its id. A
				// "[value]" becomes a random string whose length is drawn from RandUtil.randInt(3,
				// 12).
				freeMarkerParams.put("CONTEXTUAL_" + count, CONTEXTUALS.get(contextual.split("=")[0]));
				String contextualValue = contextual.split("=")[1];
				contextualValue = contextualValue.equalsIgnoreCase("[value]")
						? RandUtil.randomString(RandUtil.randInt(3, 12)) : contextualValue;
				freeMarkerParams.put("CONTEXTUAL_" + count + "_VALUE", contextualValue);
				count++;

			}
		}

		long twoHoursInMillis = 2 * 60 * 60 * 1000;
		// The timestamp is the current time when the map is built.
		freeMarkerParams.put("TIMESTAMP_PLACE_HOLDER", String.valueOf(System.currentTimeMillis()));
		return freeMarkerParams;
	}

	/**
	 * check if contains availability
	 * 
	 * @param conn
	 * @param name
	 * @return count of availability attributes for the application type
	 * @throws SQLException
	 */
	private static String getHasAvailability(Connection conn, String name) throws SQLException {
		PreparedStatement statement = null;
		try {
			// Counts Availability attribute rows for the given application type name. The loop
			// keeps the last row read, and the result is an empty string if no row comes back.
			statement = conn.prepareStatement(
					"select COUNT(*) from application_view where MA_TYPE_NAME='Availability'  and APP_TYPE_NAME =?");
			statement.setString(1, name);

			ResultSet measurmentResult = statement.executeQuery();
			String response = "";
			while (measurmentResult.next()) {
				response = measurmentResult.getString("COUNT(*)");
			}
			return response;
		} catch (SQLException e) {
			throw e;
		} finally {

			if (null != statement) {
				statement.close();
			}

		}
	}

	/**
	 * get the monitor attribute type according to the name
	 * 
	 * @param conn
	 * @param name
	 * @return monitor attribute type id
	 * @throws SQLException
	 */
	private static String getMonitorAttrTypeId(Connection conn, String name) throws SQLException {
		PreparedStatement statement = null;
		try {
			// If a name maps to several distinct type ids, the loop keeps whichever row comes
			// last. A name with no rows yields an empty string, which callers store as the
			// measurement id.
			statement = conn.prepareStatement(
					"select distinct MONITORED_ATTR_TYPE_ID from monitored_attr where NAME=?");
			statement.setString(1, name);

			ResultSet measurmentResult = statement.executeQuery();
			String response = "";
			while (measurmentResult.next()) {
				response = measurmentResult.getString("MONITORED_ATTR_TYPE_ID");
			}
			return response;
		} catch (SQLException e) {
			throw e;
		} finally {

			if (null != statement) {
				statement.close();
			}

		}
	}

}
