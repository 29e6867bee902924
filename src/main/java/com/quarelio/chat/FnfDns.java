package com.quarelio.chat;

import android.content.Context;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.dnsoverhttps.DnsOverHttps;

/**
 * The system resolver until a failure points at resolution, then DNS over HTTPS, with the system
 * resolver still behind it for names the secure resolver does not know.
 */
final class FnfDns implements Dns {
    private final DnsOverHttps doh;
    /**
     * volatile, as it is set on one thread and read by lookups on connection threads.
     */
    private volatile boolean secure;

    FnfDns(Context context) {
        // The DNS-over-HTTPS queries go through their own client, with a 1 MiB disk cache for
        // answers.
        OkHttpClient bootstrap = new OkHttpClient.Builder()
                .cache(new Cache(new File(context.getCacheDir(), "fnf-doh"), 1024 * 1024)).build();
        doh = new DnsOverHttps.Builder().client(bootstrap)
                .url(HttpUrl.get("https://cloudflare-dns.com/dns-query")).build();
    }

    /**
     * One way: nothing here returns to the system resolver.
     */
    void preferSecure() {
        secure = true;
    }

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        return secure ? secureLookup(host) : Dns.SYSTEM.lookup(host);
    }

    List<InetAddress> secureLookup(String host) throws UnknownHostException {
        // doh first, with Dns.SYSTEM passed as the fallback for names it cannot answer.
        return DnsRecovery.resolve(host, doh::lookup, Dns.SYSTEM::lookup).addresses;
    }
}
