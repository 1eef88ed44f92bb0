/*
 * Mutable proxy settings with non-null defaults; equality and hash cover all seven fields,
 * password included.
 */
package com.fm.lib.config;

import java.util.Objects;

/**
 * The proxy section of the config file (read and written by ProxyConfigurationJsonMapper).
 * auth_type is "basic", "ntlm" or empty for none.
 */
public class ProxyConfiguration {

    /**
     * Defaults describe no proxy: auto config off, empty auth_type, address and credentials, and
     * port 0.
     */
    public Boolean auto_config = false;
    public String auth_type = "";
    public String addr = "";
    public Integer port = 0;
    public String domain = "";
    public String user = "";
    public String password = "";

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass makes an instance unequal to any subclass instance, which keeps
        // equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        ProxyConfiguration that = (ProxyConfiguration) o;
        return Objects.equals(auto_config, that.auto_config)
                && Objects.equals(auth_type, that.auth_type)
                && Objects.equals(addr, that.addr)
                && Objects.equals(port, that.port)
                && Objects.equals(domain, that.domain)
                && Objects.equals(user, that.user)
                && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        // The fields are public and mutable, so changing one after the object is used as a map key
        // or set element changes its hash.
        return Objects.hash(auto_config, auth_type, addr, port, domain, user, password);
    }
}
