/*
 * Holds the options for a Salesforce client: whether WSC logging is on and which file it writes
 * to, whether failed calls are retried, how many times and at what interval, and a network
 * configuration. Each field has a default from its initializer, setters return the instance for
 * chaining, and Lombok generates the getters, toString, equals and hashCode.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.network.NetworkConfig;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
public class SfdcOptionsBase {
	private boolean wscLogEnabled;
	private boolean retryEnabled = true;
	private int retryAttempts = 3;
	private int retryInterval = 5000;
	private String wscLogFile = "sfdc-wsc.log";
	private NetworkConfig networkConfig = new NetworkConfig();

	@SuppressWarnings("unchecked")
	public <T> T setNetworkConfig(NetworkConfig networkConfig) {
		this.networkConfig = networkConfig;
		return (T) this;
	}

	public SfdcOptionsBase setWscLogEnabled(boolean wscLogEnabled) {
		this.wscLogEnabled = wscLogEnabled;
		return this;
	}

	public SfdcOptionsBase setRetryEnabled(boolean retryEnabled) {
		this.retryEnabled = retryEnabled;
		return this;
	}

	public SfdcOptionsBase setRetryAttempts(int retryAttempts) {
		this.retryAttempts = retryAttempts;
		return this;
	}

	public SfdcOptionsBase setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
		return this;
	}

	public SfdcOptionsBase setWscLogFile(String wscLogFile) {
		this.wscLogFile = wscLogFile;
		return this;
	}

}
