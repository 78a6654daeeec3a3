package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.sfdc.model.SfdcOptionsBase;
import com.raldefen.common.sfdc.model.SfdcSession;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * The REST API under the session's REST URL, with the session id as bearer token. Bodies are
 * JSON.
 */
public class SfdcRestApi extends SfdcBaseApi {
  private final HttpClient client = HttpClient.newHttpClient();

  public SfdcRestApi(SfdcSession session, SfdcOptionsBase options) {
    super(session, options);
  }

  /**
   * Gets path, such as "/tooling/query?q=...", and reads the JSON answer into cls. An answer
   * other than 2xx fails with its status and body.
   */
  public <T> T get(String path, Map<String, String> headers, Class<T> cls) {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(session.getRestUrl() + path))
        .header("Authorization", "Bearer " + session.getSessionId())
        .header("Accept", "application/json");
    headers.forEach(request::header);
    HttpResponse<byte[]> response = execute("GET " + path,
        () -> client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray()));
    if (response.statusCode() / 100 != 2) {
      throw new SystemException("GET " + path + " failed with status " + response.statusCode()
          + ": " + new String(response.body()));
    }
    return JsonMapper.INSTANCE.read(response.body(), cls);
  }
}
