package com.bradezo.crypto.cms;

import org.bouncycastle.cms.CMSProcessable;
import com.bradezo.util.InputStreamToFile;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 스트림에 이어지는 OCTET STRING(파일 데이터)의 내용을 서명 검증 대상으로 내보낸다.
 * save 가 true 이면 그 내용을 임시 파일(getFile())에도 저장한다.
 */
public class CMSProcessableInputStreamToFile extends InputStreamToFile implements CMSProcessable {

	private int tagNumber;
	private long length;

	public CMSProcessableInputStreamToFile(InputStream in, boolean save) throws IOException {
		super(in, save);
		// 태그와 길이는 파일에 저장하지 않는다
		tagNumber = originIs.read();
		length = originIs.read();
		if (length > 0x7f) {
			int size = (int) (length & 0x7f);
			length = 0;
			for (int i = 0; i < size; i++) {
				length = (length << 8) | originIs.read();
			}
		}
	}

	public int getTagNumber() {
		return tagNumber;
	}

	public void write(OutputStream out) throws IOException {
		for (long i = 0; i < length; i++) {
			int b = read();
			if (b == -1) {
				throw new EOFException("file data is shorter than its length " + length);
			}
			out.write(b);
		}
		if (saveStream) {
			bos.flush();
		}
	}

	public Object getContent() {
		return getFile();
	}
}
