/*
 * Collects one report through chainable setters: SDK version, OS version, device, uuid, log,
 * severity, status and tags. It can then render the report as JSON or post it as form parameters
 * to a URL shared by all instances. Device fields are read from android.os.Build when each
 * instance is created, and setters overwrite the defaults. send() starts an asynchronous POST and
 * returns at once. A failure is only logged with the report's JSON; success is ignored.
 */
package com.evlabex.indoor.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkStatsReporter {
  // TODO: report to which host?
  private static String REPORT_URL = "http://stats.example/applogs.json";

  public static void setReportUrl(String reportUrl) {
    IndoorLog.verbose("SdkStats", "updateReportUrl, " + reportUrl);
    REPORT_URL = reportUrl;
  }

  public enum Severity {
    FATAL,
    WARN,
    INFO,
  };

  private String appVersion = "1.1.7"; // TODO: sdk version from build variable..

  /** OS version represent via Build.VERSION.RELEASE */
  private String osVersion = android.os.Build.VERSION.RELEASE;

  /** device descriptor */
  private String device = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;

  /**
   * The default id comes from Build.SERIAL and is replaced only by a non-empty setUuid argument.
   */
  private String uuid = android.os.Build.SERIAL; // TODO: from application calls?

  /** callstack when error/exception, or log string */
  private String log = "N/A";

  /** severity of the report */
  private Severity severity = Severity.INFO;

  /** status code of the report */
  private int status = 0x0;

  /** tags of the report */
  private String tags = "N/A";

  public SdkStatsReporter setUuid(String uuid) {
    // A null or empty argument keeps the current uuid, so callers may pass an unchecked value.
    if(null != uuid && !uuid.isEmpty()) {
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

  /**
   * Uses the same eight keys that send() posts. If a put throws, the error is logged and the
   * partly filled object is returned.
   */
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("app_version", appVersion);
      json.put("os_version", osVersion);
      json.put("device", device);
      json.put("uuid", uuid);
      json.put("log", log);
      json.put("severity", severity.toString());
      // Status is sent as a decimal string, so the default 0x0 becomes "0".
      json.put("status", String.valueOf(status));
      json.put("tags", tags);
    } catch (JSONException e) {
      IndoorLog.error("SdkStats", e.toString());
    }

    return json;
  }

  public void send() {
    // A new client is created for every report sent.
    AsyncHttpClient client = new AsyncHttpClient();

    RequestParams param = new RequestParams();
    param.put("app_version", appVersion);
    param.put("os_version", osVersion);
    param.put("device", device);
    param.put("uuid", uuid);
    param.put("log", log);
    param.put("severity", severity.toString());
    param.put("status", String.valueOf(status));
    param.put("tags", tags);
    // REPORT_URL is read at the moment of sending, so the last setReportUrl call before send()
    // decides the target.
    client.post(REPORT_URL, param, new AsyncHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // do nothing
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // toJson() rebuilds from the fields at failure time, so setter calls made after send()
        // show up in this log line.
        IndoorLog.warn("SdkStats", "reportSdkStats<%s> failure: <%d>", toJson().toString(), statusCode);
      }
    });
  }
}
