/*
 * Adapts the agent-lite sign-result client to the library's configuration. The constructor turns
 * the vpcg values of BradezoConfig into the agent's Config before the superclass is built: result
 * and gateway URLs, timeouts, access token, shared secret and an optional HTTP proxy.
 */
package com.bradezo.vpcg;

import com.bradezo.BradezoConfig;
import com.bradezo.util.StringUtils;
import com.bradezo.vpcg.agent.VpcgSignResultServiceAgentLite;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * VPCG lib 모드의 서명 결과 서비스.
 * VpcgConfig 의 vpcg.* 설정으로 VpcgSignResultServiceAgentLite 와 같이 게이트웨이에 요청한다.
 */
public class VpcgSignResultServiceImpl extends VpcgSignResultServiceAgentLite {

	public VpcgSignResultServiceImpl(VpcgConfig vpcgConfig) {
		super(config(vpcgConfig.getBradezoConfig()));
	}

	/**
	 * This is static because it runs inside the super(...) argument, before this object exists.
	 */
	private static Config config(BradezoConfig bradezoConfig) {
		Proxy proxy = null;
		// A proxy is created only when a proxy IP is set. Otherwise proxy(null) is passed and the
		// proxy port is never read.
		if (!StringUtils.isEmpty(bradezoConfig.getVpcgProxyIp())) {
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(bradezoConfig.getVpcgProxyIp(), bradezoConfig.getVpcgProxyPort()));
		}
		return config()
				.vpcgResultServiceUrl(bradezoConfig.getVpcgResultUrl())
				.connectionTimeoutMillis(bradezoConfig.getVpcgConnectionTimeout())
				.readTimeoutMillis(bradezoConfig.getVpcgReadTimeout())
				.accessToken(bradezoConfig.getVpcgAccessToken())
				.sharedSecret(bradezoConfig.getVpcgSharedSecret())
				.gatewayUrl(bradezoConfig.getVpcgGatewayUrl())
				.proxy(proxy);
	}
}
