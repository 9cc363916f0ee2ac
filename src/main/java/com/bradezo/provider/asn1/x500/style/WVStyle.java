package com.bradezo.provider.asn1.x500.style;

import org.bouncycastle.asn1.x500.X500NameStyle;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * 대문자 속성 이름(CN, OU, O, C, E ...), 인코딩 순서(C 먼저)로 DN 을 출력한다.
 */
public class WVStyle extends BCStyle {

	public static final X500NameStyle INSTANCE = new WVStyle();

	protected WVStyle() {
	}
}
