/*
 * Deregisters a user of a provider with a remote sign-result service. It reads the endpoint URLs,
 * timeouts, credentials and optional HTTP proxy from a BradezoConfig, builds a
 * VpcgSignResultServiceAgentLite configuration, and sends a single deregister call. Nothing is
 * kept between calls, so every call reads the configuration again and creates a new agent.
 */
package com.bradezo.service;

import com.bradezo.BradezoConfig;
import com.bradezo.util.StringUtils;
import com.bradezo.vpcg.VpcgSignResultException;
import com.bradezo.vpcg.VpcgSignResultService;
import com.bradezo.vpcg.agent.VpcgSignResultServiceAgentLite;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class VpcgSignResultAddedService {

	/**
	 * Convenience overload that uses the process-wide default configuration.
	 */
	public static final void deregister(String provider, String serviceUserId)
			throws VpcgSignResultException {
		BradezoConfig bradezoConfig = BradezoConfig.getDefaultConfiguration();
		deregister(bradezoConfig, provider, serviceUserId);
	}


	public static final void deregister(BradezoConfig bradezoConfig, String provider, String serviceUserId)
			throws VpcgSignResultException {
		String vpcgResultServiceUrl = bradezoConfig.getVpcgResultUrl();
		// Both timeouts are in milliseconds and go to the agent unchanged.
		int connectionTimeoutMillis = bradezoConfig.getVpcgConnectionTimeout();
		int readTimeoutMillis = bradezoConfig.getVpcgReadTimeout();
		String accessToken = bradezoConfig.getVpcgAccessToken();
		String sharedSecret = bradezoConfig.getVpcgSharedSecret();
		String gatewayUrl = bradezoConfig.getVpcgGatewayUrl();
		String proxyIp = bradezoConfig.getVpcgProxyIp();
		int proxyPort = bradezoConfig.getVpcgProxyPort();

		// A null proxy is passed when no proxy IP is configured; otherwise an HTTP proxy at
		// proxyIp:proxyPort is used.
		Proxy proxy = null;
		if (!StringUtils.isEmpty(proxyIp)) {
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIp, proxyPort));
		}

		VpcgSignResultServiceAgentLite.Config config = VpcgSignResultServiceAgentLite.config()
				.vpcgResultServiceUrl(vpcgResultServiceUrl)
				.connectionTimeoutMillis(connectionTimeoutMillis)
				.readTimeoutMillis(readTimeoutMillis)
				.accessToken(accessToken)
				.sharedSecret(sharedSecret)
				.gatewayUrl(gatewayUrl)
				.proxy(proxy);

		VpcgSignResultService vpcgSignResultService = new VpcgSignResultServiceAgentLite(config);
		// Failures from the remote call reach the caller as VpcgSignResultException.
		vpcgSignResultService.deregister(provider, serviceUserId);
	}
}
