package com.evvirex.agentSimulator.simulator.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class ArgumentsParser
{
    /**
     * Parse the command line arguments (args) given in the form key:value.
     *
     * The parameters that we're looking for are defined in the supplied enum (paramNames).
     * The key shall be valid name of the enum.
     * The parameter comparison between the command line parameters to the enum shall be case insensitive.
     * The parsed value shall be returned in a string.
     *
     * @param args Command line arguments, as specified by the main function.
     * @param logger supplied logger
     * @param paramNames enum class whose constants name the parameter keys that we're looking for
     * @return map holding the values that were supplied
     */
    public static <E extends Enum<E>> Map<E, String> parseKeyValue(String[] args,
                                                                   Logger logger,
                                                                   Class<E> paramNames)
    {
    	Map<E, String> paramValues = new HashMap<E, String>();

    	for(String arg: args) {
    		logger.info("Parsing argument [{}]", arg);

    		// Limit 2 splits on the first colon only, so a value may itself contain colons. For
    		// example, url:host:1521 gives key url and value host:1521. Arguments without a colon
    		// are ignored.
    		final String[] split = arg.split(":", 2);
    		if (split.length == 2) {
    			// The param is in format of key:value
    			String key = split[0];

    			for (E paramName : paramNames.getEnumConstants())
    			{
    				// Keys match enum names regardless of case. If a key repeats, the later
    				// argument's value replaces the earlier one.
    				if (key.equalsIgnoreCase(paramName.name())) {
    					// The user is trying to change a value of existing parameter
    					final String value = split[1];
    					paramValues.put(paramName, value);
        				logger.info("{}=[{}]", key, value);

	    			}
    			}
    		}
    	}
    	
    	return paramValues;
    }

}
