package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SfdcOptionsBase;
import com.raldefen.common.sfdc.model.SfdcSession;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.SoapFaultException;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the API classes. Every call goes through execute, which retries a call that failed in
 * transport when the options allow it, and turns any other failure into an unchecked exception.
 */
public abstract class SfdcBaseApi {
  private static final Logger logger = LoggerFactory.getLogger(SfdcBaseApi.class);

  protected final SfdcSession session;
  protected final SfdcOptionsBase options;

  protected SfdcBaseApi(SfdcSession session, SfdcOptionsBase options) {
    this.session = session;
    this.options = options;
  }

  public SfdcSession getSession() {
    return session;
  }

  protected interface ApiCall<T> {
    T call() throws Exception;
  }

  /**
   * A call that failed in transport is tried again retryAttempts times, retryInterval ms apart; a
   * fault the org answered is not.
   */
  protected <T> T execute(String name, ApiCall<T> call) {
    for (int attempt = 1; ; attempt++) {
      try {
        return call.call();
      } catch (Exception e) {
        boolean transport = e instanceof IOException || e.getCause() instanceof IOException;
        if (!transport || !options.isRetryEnabled() || attempt > options.getRetryAttempts()) {
          throw handleSoapException(e);
        }
        logger.warn("{} failed with {}; retry {} of {} in {} ms", name, e, attempt,
            options.getRetryAttempts(), options.getRetryInterval());
        Dtils.sleepMs(options.getRetryInterval());
      }
    }
  }

  /**
   * WSC settings for an endpoint, with the trace to wscLogFile when wscLogEnabled.
   */
  protected ConnectorConfig createConfig(String endpoint) {
    ConnectorConfig config = new ConnectorConfig();
    config.setServiceEndpoint(endpoint);
    config.setSessionId(session.getSessionId());
    if (options.isWscLogEnabled()) {
      try {
        config.setTraceFile(options.getWscLogFile());
        config.setTraceMessage(true);
        config.setPrettyPrintXml(true);
      } catch (FileNotFoundException e) {
        throw SysEx.handle(e);
      }
    }
    return config;
  }

  /**
   * A fault is named by its code and message (a partner API fault's message is the org's
   * exceptionMessage); an unchecked exception is returned as it is.
   */
  public static RuntimeException handleSoapException(Exception e) {
    if (e instanceof SoapFaultException) {
      String message = e instanceof ApiFault ? ((ApiFault) e).getExceptionMessage() : e.getMessage();
      return new SystemException(((SoapFaultException) e).getFaultCode().getLocalPart() + ": " + message, e);
    } else if (e instanceof ConnectionException) {
      return new SystemException("Salesforce call failed: " + e.getMessage(), e);
    }
    return SysEx.handle(e);
  }
}
