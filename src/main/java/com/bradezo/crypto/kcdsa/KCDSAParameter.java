package com.bradezo.crypto.kcdsa;

/**
 * AlgorithmIdentifier의 parameters로 쓰이는 KCDSA 도메인 파라미터의 ASN.1 표현 (구현: KCDSAParameterImpl)
 */
public interface KCDSAParameter {
}
