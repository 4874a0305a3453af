package com.evlabex.indoor.util;

import android.os.Build;

import com.loopj.android.http.o;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkStatsReporter {

    public static enum Severity {
        FATAL, WARN, INFO,
    }

    private static final String SDK_VERSION = "1.1.5";

    private static String reportUrl = "http://stats.example/applogs.json";

    private String appVersion = SDK_VERSION;
    private String osVersion = Build.VERSION.RELEASE;
    private String device = Build.MANUFACTURER + " " + Build.MODEL;
    private String uuid = Build.SERIAL;
    private String log = "N/A";
    private Severity severity = Severity.INFO;
    private int status = 0;
    private String tags = "N/A";

    public SdkStatsReporter setUuid(String uuid) {
        if (uuid != null && !uuid.isEmpty()) {
            this.uuid = uuid;
        }
        return this;
    }

    public SdkStatsReporter setLog(String log) {
        this.log = log;
        return this;
    }

    public SdkStatsReporter setSeverity(Severity severity) {
        this.severity = severity;
        return this;
    }

    public SdkStatsReporter setStatus(int status) {
        this.status = status;
        return this;
    }

    public SdkStatsReporter setTags(String tags) {
        this.tags = tags;
        return this;
    }

    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        try {
            res.put("app_version", appVersion);
            res.put("os_version", osVersion);
            res.put("device", device);
            res.put("uuid", uuid);
            res.put("log", log);
            res.put("severity", severity.toString());
            res.put("status", String.valueOf(status));
            res.put("tags", tags);
        } catch (JSONException e) {
            Logger.e("SdkStats", e.toString());
        }

        return res;
    }

    public void send() {
        com.loopj.android.http.b mClient = new com.loopj.android.http.b();

        o rp = new o();
        rp.a("app_version", appVersion);
        rp.a("os_version", osVersion);
        rp.a("device", device);
        rp.a("uuid", uuid);
        rp.a("log", log);
        rp.a("severity", severity.toString());
        rp.a("status", String.valueOf(status));
        rp.a("tags", tags);

        mClient.b(reportUrl, rp, new com.loopj.android.http.d() {
            @Override
            public void a(int i, Header[] headers, byte[] bytes) {
                // DO NOTHING
            }

            @Override
            public void a(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Logger.w("SdkStats", "reportSdkStats<%s> failure: <%d>", SdkStatsReporter.this.toJson().toString(), i);
            }
        });
    }

}
