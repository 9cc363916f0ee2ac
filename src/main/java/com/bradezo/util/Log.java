package com.bradezo.util;

import com.bradezo.crypto.ocsp.OcspConfig;
import com.bradezo.crypto.ocsp.OcspException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 로그를 기록하는 유틸리티 클래스.<br>
 * 위즈베라에서 제공하는 서비스들에서 조건적으로 로깅할 수 있도록 추가한 클래스이다.
 */
public class Log
{
	/**
	 * Daily file names take the form prefix_yyyyMMdd.log, e.g. prefix "app" gives app_yyyyMMdd.log
	 * with today's date.
	 */
	private final static String PATTERN = "yyyyMMdd";
	private final static String LINE_SEPARATOR = System.getProperty("line.separator");
	private final static String VALUE_OCSP_BACKUP = "BACKUP";
	
	/**
	 * Directories checked once are remembered for the life of the class, so one deleted later is
	 * not recreated.
	 */
	private static ArrayList<String> existLogDirs = new ArrayList<String>();
	/**
	 * One writer is shared by every directory and prefix, so alternating between two files closes
	 * and reopens on each call.
	 */
	private static BufferedWriter oneDayWriter = null;
	private static String oldFileName = null;

	private static FileOutputStream openapiOcspMsgFos;

	private static String getFileName(String prefix)
	{
		return prefix + "_" + getToday() + ".log";
	}

	private static String getToday()
	{
		DateFormat myDate = new SimpleDateFormat(PATTERN);
		return myDate.format(new Date());
	}

	/**
	 * 로그파일에 로그를 기록한다.
	 * 
	 * @param logDir
	 *            로그가 기록될 경로
	 * @param fileNamePrefix
	 *            로그파일 접두사명
	 * @param message
	 *            로그 메시지
	 */
	public static void writeLog(String logDir, String fileNamePrefix, String message)
	{
		// Delegates to the version that keeps the file open for the whole day.
		writeLogV2(logDir, fileNamePrefix, message);
	}
	
	/**
	 * Opens, appends and closes the file on every call, without locking.
	 */
	public static void writeLogV1(String logDir, String fileNamePrefix, String message)
	{
		String fullLogFilePath = "";
		File logFile = null;
		File dir = null;
		FileWriter writer = null;
		
		// 로그 파일을 지정한 경로에 생성
		if (!logDir.endsWith(File.separator))
		{
			fullLogFilePath += logDir + File.separator;
		}
		else
		{
			fullLogFilePath = logDir;
		}
		dir = new File(fullLogFilePath);
		if (!dir.exists())
		{
			try
			{
				// mkdirs reports failure by returning false, so only an exception such as
				// SecurityException reaches the catch. A failed directory otherwise shows up when
				// writing, which falls back to stdout.
				dir.mkdirs();
			}
			catch (Exception e)
			{
				// 어찌할 수 없네...-_-;
				System.out.println(message);
			}
		}
		
		fullLogFilePath += getFileName(fileNamePrefix);
		logFile = new File(fullLogFilePath);
		if (!logFile.exists())
		{
			try
			{
				logFile.createNewFile();
			}
			catch (IOException e)
			{
				// 이것도 어찌할 수 없네...-_-;
				System.out.println(message);
			}
		}

		// 기록!
		try
		{
			writer = new FileWriter(logFile, true);
			writer.write(message + LINE_SEPARATOR);
			writer.flush();
		}
		catch (IOException e)
		{
			// 헉... 로그? 로그가 뭔데??
			System.out.println(message);
		}
		finally
		{
			try
			{
				if (writer != null)
				{
					writer.close();
				}
			}
			catch (IOException e)
			{
				// nothing...
			}
		}
	}

	/**
	 * 하루에 한번만 열고, 그 File 을 계속 사용하는 로그
	 * @param logDir
	 * @param fileNamePrefix
	 * @param message
	 */
	public static synchronized void writeLogV2(String logDir, String fileNamePrefix, String message)
	{
		// The method is static synchronized, so calls already run one at a time on Log.class.
		synchronized (existLogDirs)
		{
			// 로그 폴더 부터 생성
			if (!existLogDirs.contains(logDir))
			{
				File dir = new File(logDir);
				if (!dir.exists())
				{
					try
					{
						// 로그 폴더 만들기를 실패하면 이대로 출력해버린다.
						dir.mkdirs();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						System.out.println(message);
						return;
					}
				}
				existLogDirs.add(logDir);
			}
		}

		// Recomputed on every call, so the first message after midnight switches to a new file.
		String fileName = new File(logDir, getFileName(fileNamePrefix)).getPath();
		if (oneDayWriter == null || !fileName.equals(oldFileName))
		{
			// The new writer is opened before the old one is closed. If opening fails, the old
			// writer and oldFileName stay in place and the message goes to stdout.
			BufferedWriter yesterDayWriter = oneDayWriter;
			try
			{
				File logFile = new File(fileName);
				// true 는 append 모드. 즉, 파일 끝에 첨부하겠다는 뜻임
				oneDayWriter = new BufferedWriter(new FileWriter(logFile, true));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				System.out.println(message);
				return;
			}
			oldFileName = fileName;
			
			// 이전 Writer 는 닫아야...
			if(yesterDayWriter != null)
			{
				try
				{
					yesterDayWriter.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// 기록!
		try
		{
			synchronized(oneDayWriter)
			{
				oneDayWriter.write(message + LINE_SEPARATOR);
				oneDayWriter.flush();
			}
		}
		catch (IOException e)
		{
			// 헉... 로그? 로그가 뭔데??
			System.out.println(message);
			e.printStackTrace();
		}
	}

	public static void openapiOcspMsgLogging(OcspConfig _ocspConfig, String message) throws OcspException
	{
		// Debug types: 1 prints to stdout, 2 writes to the file, 3 does both; any other value logs
		// nothing.
		int debugType = _ocspConfig.getOcspMessageDebugType();

		if (debugType == 2 || debugType == 3)
			openapiOcspMsgFileLogging(_ocspConfig, message);

		if (debugType == 3 || debugType == 1)
			System.out.println(message);

	}

	private static void openapiOcspMsgFileLogging(OcspConfig _ocspConfig, String message) throws OcspException
	{
		if (message == null)
			return;

		// Each message ends with a newline so entries in the file stay on separate lines.
		if (!message.endsWith("\n"))
			message = message + "\n";

		// A null store path only warns; the message is dropped and no exception is thrown.
		if (_ocspConfig.getOcspMessageStorePath() == null)
		{
			System.out.println("[WV][Warn]_message store path is null.");
			return;
		}

		File messageFileDir = new File(_ocspConfig.getOcspMessageStorePath());

		try
		{
			if (!messageFileDir.exists())
			{
				messageFileDir.mkdirs();
			}
		}
		catch (Exception e)
		{
			System.out.println("[WV][Warn]_can't create message store path.");
			throw new OcspException(OcspException.OCSP_GENERAL_ERROR, "can't create message store path.", e);
		}

		try
		{
			String logFileName = "openapiOcsp.dat_" + getToday() + ".dat";
			// The store path is joined without a separator, so it must end with one: "msg/" gives
			// msg/openapiOcsp.dat_yyyyMMdd.dat, while "msg" gives msgopenapiOcsp.dat_yyyyMMdd.dat.
			File logFile = new File(_ocspConfig.getOcspMessageStorePath() + logFileName);
			// The day's file does not exist until the first message of a new day, so that message
			// opens a fresh stream; otherwise the open stream is reused.
			if (!logFile.exists() || openapiOcspMsgFos == null)
			{
				openapiOcspMsgFos = new FileOutputStream(logFile, true);
			}
		}
		catch (FileNotFoundException e)
		{
			System.out.println("[WV][Warn]_can't writing openapi ocsp message.");
			if (openapiOcspMsgFos != null)
			{
				try
				{
					openapiOcspMsgFos.close();
					openapiOcspMsgFos = null;
				}
				catch (Exception e2)
				{
					openapiOcspMsgFos = null;
				}
			}
		}

		try
		{
			// If opening failed, the stream is null and the write throws; the catch below prints a
			// warning and the message is lost.
			openapiOcspMsgFos.write(message.getBytes("UTF-8"));
			openapiOcspMsgFos.flush();
		}
		catch (Exception e2)
		{
			System.out.println("[WV][Warn]_can't writing openapi ocsp message.");
		}
	}

	/**
	 * 요청 로그 메시지를 입력받은 포맷형태로 반환한다. loggingReqFormat 형태의 인자 순서로 날짜, 인스턴스명,
	 * 메시지를 입력하여 반환한다.
	 * 
	 * @param loggingDatePattern
	 *            요청 로그 메시지에 표시될 날짜형식을 정의 예) yyyyMMdd hhmmss pattern = "yyyyMMdd
	 *            hhmmss"
	 * @param loggingReqFormat
	 *            요청 로그 메시지 형태 예) 2015050911263, bradezo_instance, message
	 *            pattern = "%s, %s, %s"
	 * @param instanceName
	 *            인스턴스명 예) BRADEZO_AC_INSTANCE_001
	 * @param message
	 *            로그에 기록될 메시지
	 * @return 포멧에 따라 생성된 로그 메시지
	 */
	public static String getRequestLoggingMessage(String loggingDatePattern, String loggingReqFormat, String instanceName, String message)
	{
		// A new SimpleDateFormat per call avoids sharing one across threads, since
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat(loggingDatePattern, Locale.getDefault());
		Date date = new Date();
		String currentDate = sdf.format(date);

		if (instanceName == null)
			instanceName = "";

		return String.format(loggingReqFormat, currentDate, instanceName, message);
	}

	/**
	 * 요청 로그 메시지를 입력받은 포맷형태로 반환한다. loggingReqFormat 형태의 인자 순서로 날짜, 인스턴스명,
	 * 인증서 일련번호, 인증서 서브젝트, 메시지를 입력하여 반환한다.
	 * 
	 * @param loggingDatePattern
	 *            요청 로그 메시지에 표시될 날짜형식을 정의 예) yyyyMMdd hhmmss pattern = "yyyyMMdd
	 *            hhmmss"
	 * @param loggingReqFormat
	 *            요청 로그 메시지 형태 예) 2015050911263, bradezo_instance, serial number, 인증서
	 *            subject, message pattern = "%s, %s, %s, %s, %s"
	 * @param instanceName
	 *            인스턴스명 예) BRADEZO_AC_INSTANCE_001
	 * @param cert
	 *            인증서 객체
	 * @param message
	 *            로그에 기록될 메시지
	 * @return 포멧에 따라 생성된 로그 메시지
	 */
	public static String getRequestLoggingMessage(String loggingDatePattern, String loggingReqFormat, String instanceName, X509Certificate cert, String message)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(loggingDatePattern, Locale.getDefault());
		Date date = new Date();
		String currentDate = sdf.format(date);

		if (instanceName == null)
			instanceName = "";

		// The serial becomes lower-case hex padded to an even length: 0xABC gives "abc", then
		// "0abc".
		String serialNum = cert.getSerialNumber().toString(16);
		String subjectDN = cert.getSubjectDN().getName();

		if (serialNum.length() % 2 == 1)
		{
			serialNum = "0" + serialNum;
		}

		// Arguments are positional, so the format must take them in this order: date, instance,
		// serial, subject, message.
		return String.format(loggingReqFormat, currentDate, instanceName, serialNum, subjectDN, message);
	}

	/**
	 * 요청 로그 메시지를 입력받은 포맷형태로 반환한다. loggingReqFormat 형태의 인자 순서로 날짜, 인스턴스명,
	 * 인증서 일련번호, 인증서 서브젝트, 메시지를 입력하여 반환한다.
	 * 
	 * @param loggingDatePattern
	 *            요청 로그 메시지에 표시될 날짜형식을 정의 예) yyyyMMdd hhmmss pattern = "yyyyMMdd
	 *            hhmmss"
	 * @param loggingReqFormat
	 *            요청 로그 메시지 형태 예) 2015050911263, bradezo_instance, serial number, 인증서
	 *            subject, message pattern = "%s, %s, %s, %s, %s"
	 * @param instanceName
	 *            인스턴스명 예) BRADEZO_AC_INSTANCE_001
	 * @param serialNum
	 *            인증서 일련번호
	 * @param subjectDN
	 *            인증서 서브젝트 DN
	 * @param message
	 *            로그에 기록될 메시지
	 * @return 포멧에 따라 생성된 로그 메시지
	 */
	public static String getRequestLoggingMessage(String loggingDatePattern, String loggingReqFormat, String instanceName, String serialNum, String subjectDN, String message)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(loggingDatePattern, Locale.getDefault());
		Date date = new Date();
		String currentDate = sdf.format(date);

		if (instanceName == null)
			instanceName = "";

		// Same even-length padding as the certificate variant; serialNum must be non-null.
		if (serialNum.length() % 2 == 1)
		{
			serialNum = "0" + serialNum;
		}

		return String.format(loggingReqFormat, currentDate, instanceName, serialNum, subjectDN, message);
	}

	/**
	 * 응답 로그 메시지를 입력받은 포맷형태로 반환한다. loggingResFormat 형태의 인자 순서로 날짜, 인스턴스명,
	 * 인증서 일련번호, 응답상태, 메시지를 입력하여 반환한다.
	 * 
	 * @param loggingDatePattern
	 *            응답 로그 메시지에 표시될 날짜형식을 정의 예) yyyyMMdd hhmmss pattern = "yyyyMMdd
	 *            hhmmss"
	 * @param loggingResFormat
	 *            응답 로그 메시지 형태 예) 2015050911263, bradezo_instance, serial number, 응답상태,
	 *            message pattern = "%s, %s, %s, %s, %s"
	 * @param instanceName
	 *            인스턴스명 예) BRADEZO_AC_INSTANCE_001
	 * @param serialNum
	 *            인증서 일련번호
	 * @param status
	 *            응답상태
	 * @param message
	 *            로그에 기록될 메시지
	 * @return 포멧에 따라 생성된 로그 메시지
	 */
	public static String getResponseLoggingMessage(String loggingDatePattern, String loggingResFormat, String instanceName, String serialNum, String status, String message)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(loggingDatePattern, Locale.getDefault());
		Date date = new Date();
		String currentDate = sdf.format(date);

		// Unlike the request variants, a null instanceName is not replaced and prints as "null".
		if (serialNum.length() % 2 == 1)
		{
			serialNum = "0" + serialNum;
		}

		return String.format(loggingResFormat, currentDate, instanceName, serialNum, status, message);
	}

	public static String getOpenapiMsg(String message)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String currentDate = sdf.format(new Date());

		return String.format("[%s][openapi] %s", currentDate, message);
	}
	
	/**
	 * OCSP 요청 로그 메시지를 입력받은 포맷형태로 반환한다. loggingReqFormat 형태의 인자 순서로 날짜, 인스턴스명,
	 * OCSP 서버명, 백업 여부, 인증서 일련번호, 인증서 서브젝트, 메시지를 입력하여 반환한다.
	 * 
	 * @param loggingDatePattern
	 *            요청 로그 메시지에 표시될 날짜형식을 정의 예) yyyyMMdd hhmmss pattern = "yyyyMMdd
	 *            hhmmss"
	 * @param loggingReqFormat
	 *            요청 로그 메시지 형태 예) 2015050911263, bradezo_instance, ocsp server, &lt;BACKUP&gt;, serial
	 *            number, 인증서 subject, message pattern = "%s, %s, %s, %s, %s, %s, %s"
	 * @param instanceName
	 *            인스턴스명 예) BRADEZO_AC_INSTANCE_001
	 * @param ocspServerName
	 *            ocsp 서버 이름
	 * @param isBackup
	 *            백업 서버로의 OCSP 요청 여부
	 * @param cert
	 *            인증서 객체
	 * @param message
	 *            로그에 기록될 메시지
	 * @return 포멧에 따라 생성된 로그 메시지
	 */
	public static String getOcspRequestLoggingMessage(String loggingDatePattern, String loggingReqFormat, String instanceName, String ocspServerName, boolean isBackup, X509Certificate cert, String message)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(loggingDatePattern, Locale.getDefault());
		Date date = new Date();
		String currentDate = sdf.format(date);

		if (instanceName == null)
			instanceName = "";

		String serialNum = cert.getSerialNumber().toString(16);
		String subjectDN = cert.getSubjectDN().getName();

		if (serialNum.length() % 2 == 1)
		{
			serialNum = "0" + serialNum;
		}

		// The backup column stays empty unless the request went to the backup server.
		String backup = "";
		if (isBackup)
			backup = VALUE_OCSP_BACKUP;

		// Order: date, instance, server, backup, serial, subject, message.
		return String.format(loggingReqFormat, currentDate, instanceName, ocspServerName, backup, serialNum, subjectDN, message);
	}

	/**
	 * OCSP 응답 로그 메시지를 입력받은 포맷형태로 반환한다. loggingResFormat 형태의 인자 순서로 날짜, 인스턴스명,
	 * OCSP 서버명, 백업 여부, 인증서 일련번호, 응답상태, 메시지를 입력하여 반환한다.
	 * 
	 * @param loggingDatePattern
	 *            응답 로그 메시지에 표시될 날짜형식을 정의 예) yyyyMMdd hhmmss pattern = "yyyyMMdd
	 *            hhmmss"
	 * @param loggingResFormat
	 *            응답 로그 메시지 형태 예) 2015050911263, bradezo_instance, ocsp server, &lt;BACKUP&gt;, serial
	 *            number, 응답상태, message pattern = "%s, %s, %s, %s, %s, %s, %s"
	 * @param instanceName
	 *            인스턴스명 예) BRADEZO_AC_INSTANCE_001
	 * @param ocspServerName
	 *            ocsp 서버 이름
	 * @param isBackup
	 *            백업 서버로의 OCSP 요청 여부
	 * @param serialNum
	 *            인증서 일련번호
	 * @param status
	 *            응답상태
	 * @param message
	 *            로그에 기록될 메시지
	 * @return 포멧에 따라 생성된 로그 메시지
	 */
	public static String getOcspResponseLoggingMessage(String loggingDatePattern, String loggingResFormat, String instanceName, String ocspServerName, boolean isBackup, String serialNum, String status, String message)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(loggingDatePattern, Locale.getDefault());
		Date date = new Date();
		String currentDate = sdf.format(date);

		// A null instanceName is not replaced here and prints as "null".
		if (serialNum.length() % 2 == 1)
		{
			serialNum = "0" + serialNum;
		}
		
		String backup = "";
		if (isBackup)
			backup = VALUE_OCSP_BACKUP;
		
		return String.format(loggingResFormat, currentDate, instanceName, ocspServerName, backup, serialNum, status, message);
	}
}
