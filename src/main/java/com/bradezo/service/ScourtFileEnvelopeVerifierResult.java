/*
 * Holds the outcome of decrypting envelope file data: a verification flag, the file name, its last
 * modification date and the recovered bytes. Each value is set separately through its setter, and
 * saveOriginFile then writes the recovered bytes to disk.
 */
package com.bradezo.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 암호화된(envelope) 파일 데이터의 복호화 결과 클래스
 *
 */
public class ScourtFileEnvelopeVerifierResult {
	private boolean verified;
	private String fileName;
	private Date lastModDate;
	private byte[] originFileData;

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Date getLastModDate() {
		return lastModDate;
	}

	public void setLastModDate(Date lastModDate) {
		this.lastModDate = lastModDate;
	}

	public byte[] getOriginFileData() {
		return originFileData;
	}

	public void setOriginFileData(byte[] originFileData) {
		this.originFileData = originFileData;
	}

	/**
	 * Throws IOException if no recovered data has been set; otherwise any existing file at the
	 * path is overwritten.
	 */
	public void saveOriginFile(String path) throws IOException {
		if (originFileData == null) {
			throw new IOException("there is no original file to save.");
		}
		File newFile = new File(path);
		File parentDirectory = newFile.getParentFile();
		// The parent is null for a bare name such as "out.bin", which is written relative to the
		// working directory; if mkdirs fails, the FileOutputStream constructor raises the error.
		if (null != parentDirectory && !parentDirectory.exists()) {
			parentDirectory.mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(newFile);
		try {
			fos.write(originFileData);
		} finally {
			fos.close();
		}
	}
}
