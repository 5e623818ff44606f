/*
 * Keeps an ordered, duplicate-free list of API hosts, plus the request headers that go with them,
 * and picks a working host for callers. initHosts fills the list once under a lock: from a fixed
 * host, from a compat host, or through loadHosts followed by addDefaultHosts. selectHost then
 * tries hosts in turn through a caller-supplied HostChecker, starting at currentHostIndex.
 * probeHosts starts a callback chain through ProbeCallback, and sometimes RetryProbeCallback, that
 * ends in rankHosts, which replaces the list with the single fastest host.
 */
package com.ralsatec.http;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ralsatec.compat.CompatChecker;
import com.ralsatec.compat.CompatConstants;
import com.ralsatec.error.ErrorUtils;
import com.ralsatec.utils.AppInitializer;
import com.ralsatec.utils.CredentialStore;
import com.ralsatec.utils.HostConstants;
import com.ralsatec.utils.HostProber;
import com.ralsatec.utils.SdkManager;
import com.ralsatec.utils.StreamUtils;
import com.ralsatec.utils.UiDispatcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class HostManager {
    private static final String TAG = "frameLib.dm";
    /**
     * An index into hosts that is always read modulo the list size, so it can grow past the size.
     * For example, with 3 hosts and a start of 2, a check that passes on the third try stores 4,
     * and getCurrentHost then returns hosts[1].
     */
    private int currentHostIndex = 0;
    /**
     * Stops probeHosts from starting a second probe chain while one is running; only rankHosts
     * sets it back to false.
     */
    private boolean requesting = false;
    /**
     * Each header name maps to every value collected for it, in the order added. Repeated values
     * are appended rather than merged.
     */
    private final Map<String, List<String>> headers = new ConcurrentHashMap<>();
    /**
     * Keeps insertion order for selection, while hostSet answers membership. addHost updates both,
     * and every reset below clears both together.
     */
    private final List<String> hosts = new CopyOnWriteArrayList<>();
    private final Set<String> hostSet = new CopyOnWriteArraySet<>();
    /**
     * Taken only in initHosts, so only the initial fill is serialized.
     */
    private final Lock lock = new ReentrantLock();

    private void addHost(final String host) {
        // Null or empty hosts and hosts already present are ignored, so the order of first
        // insertion is kept.
        if (!TextUtils.isEmpty(host)) {
            if (!this.hostSet.contains(host)) {
                this.hosts.add(host);
                this.hostSet.add(host);
            }
        }
    }

    /**
     * With isEncode, returns the hosts of the Base64 list that are not in remoteHosts;
     * otherwise replaces the host list with the verified remote list and returns an empty list.
     */
    public ArrayList<String> fetchRemoteHosts(final ArrayList<String> remoteHosts, final boolean isEncode) {
        ArrayList<String> list = new ArrayList<>();
        HttpURLConnection connection = null;

        try {
            // The plain list URL gets the current time appended, so each request uses a distinct
            // URL; the encoded list URL is used unchanged. Both static URLs are set in initHosts.
            URL getUrl = isEncode ? new URL(HostConstants.encodedHostListUrl) : new URL(HostConstants.hostListUrl + System.currentTimeMillis());
            connection = (HttpURLConnection) getUrl.openConnection();
            // Waits up to 8 s to connect and 12 s to read.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setUseCaches(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.addRequestProperty("Connection", "Keep-Alive");
            connection.connect();
            int code = connection.getResponseCode();
            // Any status other than 200 leaves both the returned list and the host list unchanged.
            if (code == 200) {
                Log.d(TAG, "ias success");
                if (isEncode) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line is Base64-decoded on its own and may hold several
                        // newline-separated hosts. remoteHosts must be non-null in this branch,
                        // and repeats within the downloaded list are not removed.
                        String decLine = new String(Base64.decode(line, Base64.NO_WRAP));
                        String[] arrHost = decLine.split("\n");

                        for (String host : arrHost) {
                            boolean known = false;

                            for (String item : remoteHosts) {
                                if (item.equals(host)) {
                                    known = true;
                                    break;
                                }
                            }

                            if (!known) {
                                list.add(host);
                            }
                        }
                    }
                } else {
                    String result = StreamUtils.readString(connection.getInputStream());
                    if (!TextUtils.isEmpty(result)) {
                        // Expects a body of the form "sign&data". Without an "&", indexOf returns
                        // -1, substring throws, and the generic handler below only logs the error.
                        String sign = result.substring(0, result.indexOf("&")).trim();
                        String data = result.substring(result.indexOf("&") + 1).trim();
                        // A signature is computed over the data part and compared with the sign
                        // part; only when they match is the data decrypted and parsed.
                        String encoded = HttpCrypto.sign(CredentialStore.decode("", CredentialStore.getSecret()), "data", data);
                        if (sign.equals(encoded)) {
                            String dec = HttpCrypto.decrypt(data);
                            JSONObject json = new JSONObject(dec);
                            JSONArray hostEntries = json.optJSONArray("list");
                            if (hostEntries != null) {
                                // The old hosts are dropped only once a "list" array has been
                                // parsed. Headers are never cleared here, so they build up across
                                // fetches.
                                this.hosts.clear();
                                this.hostSet.clear();

                                for (int i = 0; i < hostEntries.length(); ++i) {
                                    // An entry that is not a JSON object throws
                                    // ClassCastException, which leaves the list holding only the
                                    // hosts added before it.
                                    JSONObject object = (JSONObject) hostEntries.get(i);
                                    String url = object.optString("url");
                                    JSONObject headerJson = object.optJSONObject("header");
                                    if (headerJson != null) {
                                        Map<String, String> headers = new HashMap<>();
                                        Iterator<String> keys = headerJson.keys();

                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            String value = headerJson.optString(key);
                                            headers.put(key, value);
                                        }

                                        this.addHeaders(headers);
                                    }

                                    // URL conversion is applied before addHost, so duplicate
                                    // checks compare the converted form.
                                    if (SdkManager.getInstance().shouldConvertUrl()) {
                                        url = UiDispatcher.convertUrl(url);
                                    }

                                    this.addHost(url);
                                }
                            }
                        } else {
                            Log.d(TAG, "ias failed");
                        }
                    }
                }
            }
        } catch (UnknownHostException e) {
            // A host that cannot be resolved is only logged. Like any other failure, it returns
            // whatever the list holds so far.
            Log.d(TAG, "ias...continue");
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return list;
    }

    /**
     * Skips pairs with an empty key or value; any exception wipes all collected headers.
     */
    private void addHeaders(final Map<String, String> headerMap) {
        try {
            Iterator<Map.Entry<String, String>> iterator = headerMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    this.addHeader(key, value);
                }
            }
        } catch (Exception e) {
            this.headers.clear();
            ErrorUtils.printExceptionInfo(e);
        }

    }

    /** Keeps only the host with the lowest measured value. */
    public void rankHosts(final Map<String, Long> map) {
        // An empty map leaves the hosts untouched but still clears requesting. For example,
        // {a=120, b=45, c=300} sorts to b, a, c, and the list becomes [b].
        if (map.size() > 0) {
            this.hosts.clear();
            this.hostSet.clear();
            List<Map.Entry<String, Long>> list = new ArrayList<>(map.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<String, Long>>() {
                @Override
                public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) {
                    return o1.getValue().compareTo(o2.getValue());
                }
            });

            for (Map.Entry<String, Long> entry : list) {
                Log.d(TAG, "key=>" + entry.getKey() + ", value=>" + entry.getValue());
            }

            // currentHostIndex is not reset, but the modulo in getCurrentHost still maps it onto
            // the one remaining host.
            this.addHost(list.get(0).getKey());
        }

        this.requesting = false;
    }

    public void addDefaultHosts() {
        try {
            Log.d(TAG, "abh");
            String host;
            String key1;
            String key2;
            // Single-host mode adds one decoded host. Other modes add up to two hosts stored in
            // AppInitializer under decoded keys, skipping any already listed. Any exception adds
            // both backup hosts instead.
            if (AppInitializer.getInstance().getMode() == HostConstants.MODE_SINGLE_HOST) {
                this.addHost(CredentialStore.decode(HostConstants.SINGLE_HOST_CIPHER, CredentialStore.getSecret()));
            } else {
                key1 = CredentialStore.decode("", CredentialStore.getSecret());
                host = AppInitializer.getInstance().getValue(key1);
                if (!TextUtils.isEmpty(host) && !this.hosts.contains(host)) {
                    Log.d(TAG, "");
                    this.addHost(host);
                }

                key2 = CredentialStore.decode("", CredentialStore.getSecret());
                host = AppInitializer.getInstance().getValue(key2);
                if (!TextUtils.isEmpty(host) && !this.hosts.contains(host)) {
                    Log.d(TAG, "abh...a h2");
                    this.addHost(host);
                }
            }
        } catch (Exception e) {
            this.addHost(CredentialStore.decode(HostConstants.BACKUP_HOST_CIPHER_1, CredentialStore.getSecret()));
            this.addHost(CredentialStore.decode(HostConstants.BACKUP_HOST_CIPHER_2, CredentialStore.getSecret()));
        }

    }

    /**
     * Appends to the existing value list for the key, creating it on first use; any exception
     * wipes all headers.
     */
    public void addHeader(final String key, final String value) {
        try {
            List<String> values = this.headers.get(key);
            if (values == null) {
                values = new ArrayList<>();
            }

            values.add(value);
            this.headers.put(key, values);
        } catch (Exception e) {
            this.headers.clear();
            ErrorUtils.printExceptionInfo(e);
        }

    }

    public void initHosts() {
        try {
            this.lock.lock();
            // Once the list has any host, later calls return here, so the list is built only once
            // unless something clears it. The finally block still releases the lock.
            if (!this.hosts.isEmpty()) {
                return;
            }

            // A fixed host takes priority, then the compat host; each of these adds just that one
            // host.
            String h = AppInitializer.getInstance().getFixedHost();
            if (TextUtils.isEmpty(h)) {
                if (CompatChecker.getInstance().isCompatMode()) {
                    h = CredentialStore.decode(CompatConstants.HOST_CIPHER, CredentialStore.getSecret());
                } else {
                    String listUrl = CredentialStore.decode(HostConstants.HOST_LIST_URL_CIPHER, CredentialStore.getSecret());
                    // Both static list URLs must be set before loadHosts, because fetchRemoteHosts
                    // reads them.
                    HostConstants.hostListUrl = SdkManager.getInstance().shouldConvertUrl() ? UiDispatcher.convertUrl(listUrl) : listUrl;
                    String encodedListUrl;
                    // A host-list URL from AppInitializer overrides the decoded default.
                    if (!TextUtils.isEmpty(AppInitializer.getInstance().getHostListUrl())) {
                        encodedListUrl = AppInitializer.getInstance().getHostListUrl();
                    } else {
                        encodedListUrl = CredentialStore.decode(HostConstants.ENCODED_HOST_LIST_URL_CIPHER, CredentialStore.getSecret());
                    }

                    HostConstants.encodedHostListUrl = SdkManager.getInstance().shouldConvertUrl() ? UiDispatcher.convertUrl(encodedListUrl) : encodedListUrl;
                    // Loaded hosts come first and the defaults are appended after them; addHost
                    // drops any repeats.
                    this.loadHosts();
                    this.addDefaultHosts();
                    return;
                }
            }

            this.addHost(h);
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        } finally {
            this.lock.unlock();
        }
    }

    public String getCurrentHost() {
        // An empty list makes the modulo divide by zero and throw ArithmeticException, which is
        // why selectHost checks isEmpty first.
        return this.hosts.get(this.currentHostIndex % this.hosts.size());
    }

    public Map<String, List<String>> getHeaders() {
        // Returns the live map, so a caller's changes show up in later checks.
        return this.headers;
    }

    public List<String> getHosts() {
        // Returns the live list that selection and ranking read and replace.
        return this.hosts;
    }

    public void probeHosts() {
        // While a chain is running, further calls do nothing. The map is filled by ProbeCallback
        // and handed to rankHosts at the end of the chain.
        if (!this.requesting) {
            this.requesting = true;
            Map<String, Long> map = new HashMap<>();
            final ArrayList<String> hosts = new ArrayList<>();
            hosts.add(CredentialStore.decode(HostConstants.DEFAULT_HOST_CIPHER_1, CredentialStore.getSecret()));
            hosts.add(CredentialStore.decode(HostConstants.DEFAULT_HOST_CIPHER_2, CredentialStore.getSecret()));
            hosts.add(CredentialStore.decode(HostConstants.DEFAULT_HOST_CIPHER_3, CredentialStore.getSecret()));
            HostProber.getInstance().prepare(hosts);
            HostProber.getInstance().probe(hosts, new ProbeCallback(this, map, hosts));
        }
    }

    public void loadHosts() {
        try {
            Log.d(TAG, "ias");
            // AppInitializer is loaded before its mode and host list are read.
            AppInitializer.getInstance().load();
            if (AppInitializer.getInstance().getMode() == HostConstants.MODE_HOST_LIST) {
                if (AppInitializer.getInstance().getHostList() != null && AppInitializer.getInstance().getHostList().size() > 0) {
                    for (String host : AppInitializer.getInstance().getHostList()) {
                        this.addHost(host);
                    }
                } else {
                    // When host-list mode has no configured hosts, the first default host is used.
                    this.addHost(CredentialStore.decode(HostConstants.DEFAULT_HOST_CIPHER_1, CredentialStore.getSecret()));
                }

                if (AppInitializer.getInstance().isProbeEnabled()) {
                    this.probeHosts();
                }

                // Host-list mode never reaches the stored hosts or the remote fetch below.
                return;
            }

            boolean hasAdd = false;
            final String h1 = SdkManager.getInstance().getString(CredentialStore.decode("", CredentialStore.getSecret()));
            if (!TextUtils.isEmpty(h1)) {
                hasAdd = true;
                this.addHost(SdkManager.getInstance().shouldConvertUrl() ? UiDispatcher.convertUrl(h1) : h1);
            }

            final String h2 = SdkManager.getInstance().getString(CredentialStore.decode("", CredentialStore.getSecret()));
            if (!TextUtils.isEmpty(h2)) {
                hasAdd = true;
                this.addHost(SdkManager.getInstance().shouldConvertUrl() ? UiDispatcher.convertUrl(h2) : h2);
            }

            if (hasAdd) {
                Log.d(TAG, "ias...add hop, return");
            } else {
                // Runs only when neither stored value exists. It fetches the signed list on this
                // thread and passes null, which the non-encoded branch never reads.
                this.fetchRemoteHosts(null, false);
            }
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
        }

    }

    public boolean selectHost(HostChecker checker, boolean isCyclic) {
        // initHosts fills the list on first use; later calls return at once.
        this.initHosts();
        if (isCyclic) {
            // The current host first; else a probe for faster hosts starts, and each host is tried in turn below.
            if (checker != null && !this.hosts.isEmpty() && checker.check(this.getCurrentHost(), this.getHeaders())) {
                return true;
            }
            // The probe is started before the loop, so the loop tries the hosts as they stand when
            // the probe returns.
            this.probeHosts();
        }

        int startIndex = this.currentHostIndex;

        // Tries each host once, wrapping around from the current index. An empty list or a null
        // checker gives false.
        for (int i = 0; i < this.hosts.size(); ++i) {
            String host = this.hosts.get(startIndex % this.hosts.size());
            if (checker != null && checker.check(host, this.getHeaders())) {
                this.currentHostIndex = startIndex;
                return true;
            }

            ++startIndex;
        }

        return false;
    }

    public interface HostChecker {
        /**
         * Called once per tried host on the thread running selectHost; returning true makes that
         * host current.
         */
        boolean check(final String host, final Map<String, List<String>> headers);
    }
}
