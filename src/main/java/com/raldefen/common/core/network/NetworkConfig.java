package com.raldefen.common.core.network;

/**
 * Network settings of a connection. It holds none yet: connections use the JVM's own network
 * settings.
 */
public class NetworkConfig {
}
