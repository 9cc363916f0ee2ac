package com.bradezo.service.handler.mobile;

/**
 * agent와 servlet간에 데이터 교환시 사용할 데이터의 handler interface.
 * EncryptParameterHandler의 handleParameter 메소드에는 x-www-form-urlencoded 형태의 값이 전달되어야 한다.
 * ("cookies=value&action=?&tbeData=?") 과 같은 형태여야 한다.
 */
public interface ParameterHandler {
	/**
	 * parameter를 변환한다.
	 * @param parameter 변환할 파라미터 값
	 */
	public String handleParameter(String parameter);
}
