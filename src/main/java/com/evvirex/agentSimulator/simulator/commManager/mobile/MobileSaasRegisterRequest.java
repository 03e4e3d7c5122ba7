/*
 * Collects the four SaaS registration fields in a map keyed by enum name, filled by
 * MobileRequestFactory.createRegisterRequest.
 */
package com.evvirex.agentSimulator.simulator.commManager.mobile;

import java.util.HashMap;
import java.util.Map;

public class MobileSaasRegisterRequest {

    public enum ParamNames {
        companyName,
        name,
        password,
        email
    }


    private Map<String, Object> params = new HashMap<String, Object>();


    public void setParam(ParamNames paramName, Object value) {
        params.put(paramName.name(), value);
    }


    public Map<String, Object> getParams() {
        return params;
    }



    /**
     * Joins only the map passed in, not this request's params, as key=value pairs separated by &,
     * in the map's iteration order and without encoding; e.g. {a=1, b=2} gives a=1&b=2, and an
     * empty map gives "".
     */
    public String buildURIParams(java.util.Map<String, String> params) {
        String uri = "";
        for (String s : params.keySet()) {
            if (!uri.equals(""))
                uri += "&";
            uri += s + "=" + params.get(s);
        }
        return uri;
    }
}
