/*
 * Converts proxy settings between a JSON object and a ProxyConfiguration in both directions, using
 * the same seven key constants each way so that a value written by convertToJson is read back
 * under the same key. Reading starts from a freshly constructed ProxyConfiguration and passes each
 * field's current value as the default argument of the JsonUtils lookup. Both directions cover the
 * same seven fields. The JSON helper is always fetched through getJsonUtils, so a subclass can
 * change it in one place.
 */
package com.fm.lib.json.mappers;

import org.json.JSONObject;
import com.fm.jsonlib.exts.JSONObjectFtSort;
import com.fm.lib.config.ProxyConfiguration;
import com.fm.libcore4all.utils.JsonUtils;

public class ProxyConfigurationJsonMapper {
    protected static final String AUTO_CONFIG_NAME = "auto_config";
    protected static final String AUTH_TYPE_NAME = "auth_type";
    protected static final String ADDR_NAME = "addr";
    protected static final String PORT_NAME = "port";
    protected static final String DOMAIN_NAME = "domain";
    protected static final String USER_NAME = "user";
    protected static final String PASSWORD_NAME = "password";

    /**
     * Each field is read with its own expected class: auto_config as Boolean, port as Integer, the
     * rest as String. The value the constructor left in the field is passed as the default
     * argument.
     */
    public ProxyConfiguration convertFromJsonObject(JSONObject jsonObject) throws Throwable{
        ProxyConfiguration proxy = new ProxyConfiguration();
        // auto_config
        proxy.auto_config = getJsonUtils().getValueFromJsonByNameForClassFtDefault(
                jsonObject, AUTO_CONFIG_NAME, Boolean.class, proxy.auto_config);
        // auth_type
        proxy.auth_type = getJsonUtils().getValueFromJsonByNameForClassFtDefault(
                jsonObject, AUTH_TYPE_NAME, String.class, proxy.auth_type);
        // addr
        proxy.addr = getJsonUtils().getValueFromJsonByNameForClassFtDefault(
                jsonObject, ADDR_NAME, String.class, proxy.addr);
        // port
        proxy.port = getJsonUtils().getValueFromJsonByNameForClassFtDefault(
                jsonObject, PORT_NAME, Integer.class, proxy.port);
        // domain
        proxy.domain = getJsonUtils().getValueFromJsonByNameForClassFtDefault(
                jsonObject, DOMAIN_NAME, String.class, proxy.domain);
        // user
        proxy.user = getJsonUtils().getValueFromJsonByNameForClassFtDefault(
                jsonObject, USER_NAME, String.class, proxy.user);
        // password
        proxy.password = getJsonUtils().getValueFromJsonByNameForClassFtDefault(
                jsonObject, PASSWORD_NAME, String.class, proxy.password);
        return proxy;
    }

    /**
     * Writes every field under its constant key without checking for null values. The password is
     * included as it is stored in the object.
     */
    public JSONObjectFtSort convertToJson(ProxyConfiguration proxy) throws Throwable {
        JSONObjectFtSort result = new JSONObjectFtSort();
        result.put(AUTO_CONFIG_NAME, proxy.auto_config);
        result.put(AUTH_TYPE_NAME, proxy.auth_type);
        result.put(ADDR_NAME, proxy.addr);
        result.put(PORT_NAME, proxy.port);
        result.put(DOMAIN_NAME, proxy.domain);
        result.put(USER_NAME, proxy.user);
        result.put(PASSWORD_NAME, proxy.password);
        return result;
    }

    /**
     * Returns the shared JsonUtils instance; convertFromJsonObject calls it once per field instead
     * of caching it.
     */
    protected JsonUtils getJsonUtils() {
        return JsonUtils.getInstance();
    }
}
