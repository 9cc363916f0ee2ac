/*
 * Holds the outcome of a signed-file verification: the verified flag, the embedded file name and
 * date, the signer certificates, and the original content as bytes, as a file on disk, or both.
 * saveOriginFile writes the content to a chosen path and prefers the file over the bytes when both
 * are present. finalize deletes that file if it still exists when the object is collected, so a
 * caller who wants to keep the content must save it first. toString leaves out null fields and
 * prints sizes rather than contents for the byte array and the certificate array.
 */
package com.bradezo.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * 서명된 파일 데이터의 검증 결과 클래스
 *
 */
public class ScourtFileSignVerifierResult {
	private boolean verified;
	private String fileName;
	private Date lastModDate;
	private byte[] originFileData;
	private X509Certificate signerCert;
	private X509Certificate[] signerCerts;

	/**
	 * Set through setFile; saveOriginFile moves it away, and finalize deletes it if it is still in
	 * place.
	 */
	private File savedFile;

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

	public X509Certificate getSignerCert() {
		return signerCert;
	}

	public void setSignerCert(X509Certificate signerCert) {
		this.signerCert = signerCert;
	}
	
	public X509Certificate[] getSignerCerts() {
		return signerCerts;
	}

	public void setSignerCerts(X509Certificate[] signerCerts) {
		this.signerCerts = signerCerts;
	}

	public void saveOriginFile(String path) throws IOException {
		// Needs either an existing savedFile or non-null bytes; with neither, it throws
		// IOException.
		if ((savedFile != null && savedFile.exists()) || originFileData != null) {

			File newFile = new File(path);
			File parentDirectory = newFile.getParentFile();
			// Creates any missing parent directories; the result of mkdirs is not checked.
			if (null != parentDirectory && !parentDirectory.exists()) {
				parentDirectory.mkdirs();
			}

			// When both sources exist, the file wins over the bytes.
			if (savedFile != null && savedFile.exists()) {
				// Renaming moves the file without copying; if renameTo returns false, the file is
				// copied in 1024-byte chunks and the source is deleted. Either way savedFile then
				// no longer exists, so a second call writes originFileData instead.
				if (!savedFile.renameTo(newFile)) {

					byte[] buf = new byte[1024];
					FileInputStream fin = null;
					FileOutputStream fout = null;

					buf = new byte[1024];
					fin = new FileInputStream(savedFile);
					fout = new FileOutputStream(newFile);

					int read = 0;
					while ((read = fin.read(buf, 0, buf.length)) != -1) {
						fout.write(buf, 0, read);
					}
					fin.close();
					fout.close();
					savedFile.delete();
				}
			} else {
				// Overwrites any existing file at the target path.
				FileOutputStream fos = new FileOutputStream(newFile);
				try {
					fos.write(originFileData);
				} finally {
					fos.close();
				}
			}

		} else {
			throw new IOException("there is no original file to save.");
		}
	}

	public void setFile(File file) {
		this.savedFile = file;
	}

	@Override
	protected void finalize() throws Throwable {
		// Runs only if and when the garbage collector finalizes this object.
		if (savedFile != null && savedFile.exists()) {
			savedFile.delete();
		}
	}

	/**
	 * Reads the whole file into an array sized from its length cast to int.
	 */
	private static final byte[] readBytesFromFile(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		byte[] bytes = new byte[(int) file.length()];
		new java.io.DataInputStream(fis).readFully(bytes);
		fis.close();
		return bytes;
	}

	@Override
	public String toString() {
		// A trailing ", " stays when savedFile is null; with only the flag set, the text is
		// "ScourtFileSignVerifierResult [verified=true, ]".
		StringBuilder builder = new StringBuilder();
		builder.append("ScourtFileSignVerifierResult [verified=");
		builder.append(verified);
		builder.append(", ");
		if (fileName != null) {
			builder.append("fileName=");
			builder.append(fileName);
			builder.append(", ");
		}
		if (lastModDate != null) {
			builder.append("lastModDate=");
			builder.append(lastModDate);
			builder.append(", ");
		}
		if (originFileData != null) {
			builder.append("originFileData(size)=");
			builder.append(originFileData.length);
			builder.append(", ");
		}
		if (signerCert != null) {
			builder.append("signerCert=");
			builder.append(signerCert);
			builder.append(", ");
		}
		if (signerCerts != null) {
			builder.append("signerCerts(size)=");
			builder.append(signerCerts.length);
			builder.append(", ");
		}
		if (savedFile != null) {
			builder.append("savedFile=");
			builder.append(savedFile);
		}
		builder.append("]");
		return builder.toString();
	}
}
