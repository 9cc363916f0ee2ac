/*
 * Holds the outcome of verifying one CMS signer: a verdict, an error code and messages, the signer
 * certificate, the raw SignerInformation, and any exception. It also exposes helpers that read the
 * signer's attribute tables, so signerInformation must not be null when those helpers are called.
 */
package com.bradezo.crypto;

import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.SignerInformation;

/**
 * 서명자(SignerInfo) 하나의 검증 결과.
 */
public class SignerInfoResult {

	private boolean verified;
	private int errorCode;
	private String message;
	private String detail;
	private X509Certificate certificate;
	private SignerInformation signerInformation;
	private Exception cause;

	public SignerInfoResult(boolean verified, int errorCode, String message, String detail,
			X509Certificate certificate, SignerInformation signerInformation, Exception cause) {
		this.verified = verified;
		this.errorCode = errorCode;
		this.message = message;
		this.detail = detail;
		this.certificate = certificate;
		this.signerInformation = signerInformation;
		this.cause = cause;
	}

	public boolean isVerified() {
		return verified;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return message;
	}

	public String getDetail() {
		return detail;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public SignerInformation getSignerInformation() {
		return signerInformation;
	}

	public Exception getCause() {
		return cause;
	}

	/**
	 * 서명자의 서명(unsigned=false) 또는 비서명(unsigned=true) 속성 OID 목록.
	 */
	public List<String> getAttributeTypes(boolean unsigned) {
		// The list follows the table's vector order and is empty, not null, when the signer has no
		// table of the requested kind.
		List<String> types = new ArrayList<String>();
		AttributeTable table = unsigned ? signerInformation.getUnsignedAttributes() : signerInformation.getSignedAttributes();
		if (table != null) {
			ASN1EncodableVector v = table.toASN1EncodableVector();
			for (int i = 0; i < v.size(); i++) {
				types.add(Attribute.getInstance(v.get(i)).getAttrType().getId());
			}
		}
		return types;
	}

	/**
	 * Gives null both when the signer has no unsigned attributes and when the OID is not among
	 * them.
	 */
	public Attribute getUnsignedAttribute(String oid) {
		AttributeTable table = signerInformation.getUnsignedAttributes();
		return table == null ? null : table.get(new org.bouncycastle.asn1.ASN1ObjectIdentifier(oid));
	}

	/**
	 * signingTime 서명 속성을 지역 시간으로 pattern 에 맞추어 돌려준다. 없으면 null.
	 */
	public String getSigningTimeInLocalTime(String pattern) throws ParseException {
		AttributeTable table = signerInformation.getSignedAttributes();
		Attribute attr = table == null ? null : table.get(CMSAttributes.signingTime);
		if (attr == null) {
			return null;
		}
		return new SimpleDateFormat(pattern).format(Time.getInstance(attr.getAttrValues().getObjectAt(0)).getDate());
	}
}
