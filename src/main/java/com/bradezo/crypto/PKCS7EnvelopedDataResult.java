package com.bradezo.crypto;

/**
 * PKCS7EnvelopedDataKtriGenerator 가 돌려주는 EnvelopedData 생성 결과.
 */
public class PKCS7EnvelopedDataResult {
}
