package com.evlabex.indoor.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * ApiClient is for all the http request/response..
 * the baseUrl has to be configured via setBaseUrl()..
 */
public class ApiClient {
  private String baseUrl;
  private AsyncHttpClient httpClient;

  public ApiClient() {
    // prepare http client
    httpClient = new AsyncHttpClient();
    // for default, not set base url yet..
    baseUrl = "";
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public void get(String api, RequestParams param, AsyncHttpResponseHandler handler) {
    httpClient.get(buildUrl(api), param, handler);
  }

  private String buildUrl(String api) {
    /* for normal string url */
    return this.baseUrl + api;
  }
}
