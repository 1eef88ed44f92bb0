/*
 * Resolves host names through OkHttp's Dns.SYSTEM and keeps only the IPv4 addresses, in the order
 * the system returned them. A host that resolves only to IPv6 addresses yields an empty list
 * rather than an exception.
 */
package com.fm.lib.core;

import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

public class DnsSelector implements Dns {
    private static final String TAG = DnsSelector.class.getName();

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> result = new ArrayList<>();

        // An UnknownHostException from Dns.SYSTEM propagates unchanged to the caller.
        List<InetAddress> addresses = getConvertUtils().convertNullToEmptyCollection(Dns.SYSTEM.lookup(hostname));
        for(InetAddress inetAddress : addresses){
            if( inetAddress instanceof Inet4Address ){
                result.add(inetAddress);
            }
        }

        return result;
    }

    protected IAppLogger getAppLogger(){
        return Provider.getAppLogger();
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }
}
