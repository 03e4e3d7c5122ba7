/*
 * Holds the form fields of a SaaS login. The constructor fills username, password, domain and a
 * redirect to "/", keyed by each ParamNames value string, and getParams hands the live map to the
 * sender.
 */
package com.evvirex.agentSimulator.simulator.commManager.mobile;

import java.util.HashMap;
import java.util.Map;

public class MobileSaasLoginRequest {

    /**
     * Each constant carries the field name sent on the wire, e.g. spring_security_redirect maps to
     * spring-security-redirect, which is not a legal Java identifier.
     */
    enum ParamNames{
        j_username("j_username"),
        j_password("j_password"),
        j_domain("j_domain"),
        SPRING_SECURITY_SKIP_TABLEAU_ERROR_KEY("j_skiptableauerror"),
        spring_security_redirect("spring-security-redirect");

        String value;

        ParamNames(String value){
            this.value = value;
        }
    };


    public MobileSaasLoginRequest(String username, String pswd, String domain) {
        params.put(ParamNames.j_username.value, username);
        params.put(ParamNames.j_password.value, pswd);
        params.put(ParamNames.j_domain.value, domain);
        params.put(ParamNames.spring_security_redirect.value, "/");
    }

    private Map<String, Object> params = new HashMap<String, Object>();


    public void setParam(ParamNames paramName, Object value) {
        params.put(paramName.name(), value);
    }


    /**
     * Returns the map itself, so changes made by the caller show up in this request.
     */
    public Map<String, Object> getParams() {
        return params;
    }


    @Override
    public String toString() {
        return "MobileSaasLoginRequest{" +
                "params=" + params +
                '}';
    }
}
