package com.bradezo.screenkeyboard;

/**
 * 스크린 키보드 세션 데이터.
 * 
 * 세션 객체에 해당 객체를 유니크(동록) 네임을 사용해서 담아 놓으면 키보드 매핑 작업시 이를 읽을수 있다.
 * 
 * 저장 예제 session.setAttribute(KeyboardMapperSessionData.NAME, new
 * KeyboardMapperSessionData(e2eRandomValue, randomValue)); 조회 예제 KeyboardMapperSessionData kmsd
 * = (KeyboardMapperSessionData)session.getAttribute(KeyboardMapperSessionData.
 * NAME);
 * 
 */
public class KeyboardMapperSessionData {
    private String e2eRandomValue; // 사용자가 예측 불가능한 임의의 문자열 E2E시 사용하는 랜덤 값
    private String randomValue; // 사용자가 예측 불가능한 임의의 문자열 sk 시 사용하는 랜덤 값
    private KeySet e2eKeySet;

    /**
     * The fully qualified class name serves as the session attribute key read by KeyboardMapper2.
     */
    public final static String NAME = KeyboardMapperSessionData.class.getName();

    /**
     * Each instance builds a new random KeySet, so codes decode only against the instance that
     * produced them.
     */
    public KeyboardMapperSessionData(String e2eRandomValue, String randomValue) {
        this.e2eRandomValue = e2eRandomValue;
        this.randomValue = randomValue;
        this.e2eKeySet = new KeySet();
    }

    public String getE2eRandomValue() {
        return e2eRandomValue;
    }

    public String getRandomValue() {
        return randomValue;
    }

    public KeySet getE2eKeySet() {
        return e2eKeySet;
    }

}
