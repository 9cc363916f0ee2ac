package com.bradezo.crypto;

/**
 * 환경 설정 파일의 암호화된 비밀번호(GenerateSignTool.main 이 출력하는 형식)를 푼다.
 */
public class BradezoConfigPasswordCipher {

	public char[] decryptRawPassword(String encPasswd) {
		String passwd = GenerateSignTool.decryptRawPassword(encPasswd);
		if (passwd == null) {
			throw new IllegalArgumentException("can't decrypt the encrypted password");
		}
		return passwd.toCharArray();
	}
}
