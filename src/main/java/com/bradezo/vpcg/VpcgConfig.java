package com.bradezo.vpcg;

import com.bradezo.BradezoConfig;

/**
 * VPCG lib 모드 설정: delfino.properties 의 vpcg.* 값.
 */
public class VpcgConfig {

	private BradezoConfig bradezoConfig;

	public VpcgConfig(BradezoConfig bradezoConfig) {
		this.bradezoConfig = bradezoConfig;
	}

	public BradezoConfig getBradezoConfig() {
		return bradezoConfig;
	}
}
