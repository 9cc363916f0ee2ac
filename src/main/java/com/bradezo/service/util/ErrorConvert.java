package com.bradezo.service.util;

import com.bradezo.BradezoConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 크로스도메인 오류 코드에 매칭되는 메시지
 * 를 BradezoConfig 에 설정된 파일에서 참조.<br>
 * @see BradezoConfig
 */
public class ErrorConvert
{
	private static final String ERROR_KEY_PREFIX = "error";
	
	/**
	 * 영문<br>
	 * 영문으로 언어를 설정하면 영문 설정 파일을 읽어온다.
	 */
	public static final String LOCALE_EN = "en";
	
	private BradezoConfig bradezoConfig;
	
	private String encoding;
	private Properties enProps;
	private Properties defaultProps;
	private boolean propertyReload = false;
	
	/**
	 * One ErrorConvert is kept per config path and shared by every caller that passes a config
	 * with that path.
	 */
	private static Map<String,ErrorConvert> ERROR_MAP
		= new ConcurrentHashMap<String,ErrorConvert>();
	
	/**
	 * BradezoConfig 객체에 설정된 내용을 바탕으로 시스템에 기억하고 있는 ErrorConvert 생성 후 리턴.
	 * @param bradezoConfig 크로스도메인 서비스가 운영되는 환경 설정 객체.
	 * @return BradezoConfig 객체의 경로에 대응하는 ErrorConvert 객체
	 * @exception IOException 에러정보 설정 파일을 읽는 도중 예외 발생시.
	 * @exception FileNotFoundException 에러 정보 설정 파일 없을 경우 발생.
	 * @see BradezoConfig
	 */
	public static ErrorConvert getInstance(final BradezoConfig bradezoConfig) throws FileNotFoundException, IOException
	{
		ErrorConvert errorConvert = null;
		if(ERROR_MAP.containsKey(bradezoConfig.getPath()))
		{
			// Configs are compared by identity below, so a different object for the same path
			// counts as a change even if its contents are equal.
			errorConvert = ERROR_MAP.get(bradezoConfig.getPath());
			
			// 기존 환경 설정 객체와 다르고 자동 재로딩이 켜져 있으면 에러 설정 정보를 초기화 하도록 함.
			if( errorConvert.getBradezoConfig() != bradezoConfig && errorConvert.isPropertyReload() )
			{
				// 변경된 bradezoConfig 로 새 오류정보 객체를 만들고, 초기화에 성공한 때에만 바꿈 (실패하면 다음 호출에서 다시 읽음).
				ErrorConvert reloaded = new ErrorConvert();
				reloaded.setBradezoConfig(bradezoConfig);
				// Only entries that already had reload on reach here, so auto.reload is not read
				// again from the new config.
				reloaded.setPropertyReload(true);
				
				reloaded.init();
				ERROR_MAP.put(bradezoConfig.getPath(), reloaded);
				errorConvert = reloaded;
			}
		}
		else
		{
			errorConvert = new ErrorConvert();
			errorConvert.setBradezoConfig(bradezoConfig);
			// Boolean.valueOf accepts "true" in any case; any other value, or no auto.reload key,
			// leaves reload off.
			errorConvert.setPropertyReload(
					Boolean.valueOf(bradezoConfig.getProperty("auto.reload", "false")));
			
			errorConvert.init();
			ERROR_MAP.put(bradezoConfig.getPath(),errorConvert);
		}
		return errorConvert;
	}
	
	public BradezoConfig getBradezoConfig()
	{
		return bradezoConfig;
	}
	
	public void setBradezoConfig(BradezoConfig bradezoConfig)
	{
		this.bradezoConfig = bradezoConfig;
	}	

	/**
	 * 환경 설정 객체가 바뀔 때마다 에러정보 설정파일을 다시 읽어야 하는 지에 대한 속성값 설정.
	 * @param propertyReload 속성값
	 */
	public void setPropertyReload(boolean propertyReload)
	{
		this.propertyReload = propertyReload;
	}
	
	/**
	 * 에러정보 설정파일을 다시 읽어들이는 기능이 활성화 되어 있는지에 대한 정보 리턴.
	 * @return 객체의 속성.
	 */
	public boolean isPropertyReload()
	{
		return this.propertyReload;
	}
	
	/**
	 * 로케일에 따라 설정 파일명을 결정.<br>
	 * 예를 들어 설정파일이 error.info.conf 이고, locale 이 null 이면
	 * 설정 파일명은 그대로 error.info.conf이나, locale 이 en 이면
	 * 설정 파일명은 error.info_en.conf 가 된다.
	 */
	private static String getFilePath(String defaultConfFile, String locale)
	{
		String localeConfFile = null;
			
		if(locale !=  null)
		{
			// Splits at the last dot, so the path needs an extension; with no dot, substring(0,
			// -1) throws StringIndexOutOfBoundsException.
			int idx = defaultConfFile.lastIndexOf(".");
			
			localeConfFile = defaultConfFile.substring(0,idx) + "_" + locale + defaultConfFile.substring(idx);
			
		}
		else
			localeConfFile = defaultConfFile;
		
		return localeConfFile;
	}
	
	/**
	 * 설정파일 읽어들여 메모리 값 초기화
	 * 
	 * @exception IOException
	 *			  설정을 읽는 도중 예외가 발생.
	 * @exception FileNotFoundException
	 *            파일이 없을 경우 예외 발생.
	 */
	private void init() throws FileNotFoundException, IOException
	{
		String enConfFilePath = null;
		String defaultConfFilePath = bradezoConfig.getProperty("error.info.conf.path");
		enConfFilePath = getFilePath(defaultConfFilePath,LOCALE_EN);	
		// The English file is optional. When it is missing, enProps stays null and getMessage with
		// "en" throws FileNotFoundException.
		boolean enConfFileExist = true;
		
		if(!(new File(enConfFilePath)).exists())
			enConfFileExist = false;
		
		// A missing default file is only reported here; the FileInputStream below then throws
		// FileNotFoundException and init fails.
		if(!( new File(defaultConfFilePath)).exists())
			System.err.println("default error info file[" + defaultConfFilePath + "] not found.");
	
		defaultProps = new Properties();
		try (FileInputStream in = new FileInputStream(new File(defaultConfFilePath)))
		{
			defaultProps.load(in);
		}
		
		if(enConfFileExist)
		{
			enProps = new Properties();
			try (FileInputStream in = new FileInputStream(new File(enConfFilePath)))
			{
				enProps.load(in);
			}
		}
	
		// The default file's encoding key also decodes the English file's messages.
		encoding = defaultProps.getProperty("encoding");

		return;
	}

	/**
	 * 오류 코드와 매칭되는 메시지 문자열 리턴.
	 * @param errorCode 오류코드.
	 * @param locale 로케일. "en" 이면 영문 설정을 사용.
	 * @return 오류 코드에 매칭되는 메시지 문자열.
	 * @exception UnsupportedEncodingException 지원 하지 않는 인코딩 문자열을 사용할 경우 예외 발생
	 * @exception FileNotFoundException 영문 에러정보 설정 파일이 없을 경우 예외 발생
	 */
	public String getMessage(int errorCode,String locale) throws UnsupportedEncodingException,FileNotFoundException
	{
		// Negative codes use the same key as their absolute value, e.g. -1001 looks up error.1001.
		// Integer.MIN_VALUE stays negative.
		if(errorCode <0)
			errorCode = -errorCode;

		Properties props = null;
		// Only exactly "en" selects English; null or any other value uses the default file.
		if(LOCALE_EN.equals(locale))
		{
			if(enProps == null)
			{
				System.err.println("english error info file not found.");
				throw new FileNotFoundException("english error info file not found.");
			}
			else
				props = enProps;
		}
		else
			props = defaultProps;
		
		String tmpValue = null;
		String value = null;
		tmpValue = props.getProperty("error." + errorCode);
		// Properties.load(InputStream) reads bytes as ISO-8859-1, so re-encoding with it recovers
		// the raw file bytes, which are then decoded with the configured encoding. The chosen file
		// must define error.default, and the default file must define encoding.
		if(tmpValue == null)
			value = new String(props.getProperty("error.default").getBytes("ISO-8859-1"),encoding);
		else
			value = new String(tmpValue.getBytes("ISO-8859-1"),encoding);
		
		// The message is a format string given the positive code, e.g. "code %d" becomes "code
		// 1001"; a literal percent sign must be written %%.
		String formatedValue = String.format(value,errorCode);
		return formatedValue;
	}
}
