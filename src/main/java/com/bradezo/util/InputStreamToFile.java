/*
 * Wraps an InputStream so each byte read through it can also be copied to a temporary file. Only
 * single-byte read is overridden; InputStream's default bulk reads call it per byte, so the copy
 * stays complete. The copy is buffered, so the file's contents are complete only after close.
 */
package com.bradezo.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream 의 내용을 File 로 카피
 * 
 * @see InputStream
 */

public class InputStreamToFile extends InputStream
{
	protected InputStream originIs;
	protected File tmpFile;
	protected BufferedOutputStream bos;
	protected boolean saveStream;

	// (원본스트림, 카피(파일저장)유무)
	//saveStream true : 파일로 저장,  false : 파일에 저장하지 않고 원본만 사용
	public InputStreamToFile(InputStream originIs, boolean saveStream) throws IOException
	{
		tmpFile = null;
		bos = null;

		this.originIs = originIs;
		this.saveStream = saveStream;
		if (saveStream)
		{
			// The file is created in the system temp directory and is not deleted automatically;
			// deleteFile must be called.
			tmpFile = File.createTempFile(this.getClass().getSimpleName(), "tmp");
			bos = new BufferedOutputStream(new FileOutputStream(tmpFile), 4096);
		}
	}

	public File getFile()
	{
		return tmpFile;
	}

	public int read() throws IOException
	{
		int b = originIs.read();
		// -1 marks end of stream and is not written to the copy.
		if (saveStream && b != -1)
		{
			bos.write(b);
		}
		return b;
	}

	/**
	 * Closing the buffered stream flushes up to 4096 pending bytes into the file.
	 */
	public void close() throws IOException
	{
		originIs.close();
		if (saveStream)
		{
			bos.close();
		}
	}
	
	public void deleteFile()
	{
		// tmpFile is null when saveStream is false, so the flag test must come first.
		if (saveStream && tmpFile.exists())
		{
			tmpFile.delete();
		}
	}
}
