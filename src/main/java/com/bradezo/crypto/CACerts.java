/*
 * Loads X.509 certificates into a set from every file under a directory tree whose extension is
 * cer, der or pem, in any case. The constructor hands the path to setPath. setPath checks that the
 * path is a directory, then findCertsInDir walks it recursively, and checkCertAndSave parses each
 * matching file and adds the result. The scan skips subdirectories named USER (any case) or .svn.
 * A file that fails to parse stops the scan with IllegalStateException. The set is created once,
 * so calling setPath again adds to the certificates already loaded.
 */
package com.bradezo.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

public class CACerts {
	/**
	 * Compared with getFileExtension's result ignoring case, so "CER" and "Pem" also qualify.
	 */
	private static final String ALLOWD_CERT_FILE_EXTENSION_LIST[] = { "cer", "der", "pem" }; 
	
	private Set<X509Certificate> caCerts;
	private String path;

	public CACerts(String path) {
		this.path = path;
		// Must exist before setPath runs, because the scan adds to it directly.
		caCerts = new HashSet<X509Certificate>();
		setPath( path );
	}

	public Set<X509Certificate> getSetOfX509Certificates() {
		return caCerts;
	}

	public void setPath( String path ) {
		this.path = path;
		
		File dir = new File( this.path );
		
		// A missing path and a regular file both fail here, before any file is read.
		if( !dir.isDirectory() ) {
			throw new IllegalAccessError( "path is not a direcotry : " + this.path );
		}
		
		findCertsInDir( dir );
	}
	
	/*
	 * walks all subdirectories <br>
	 * if finds a cert file, load it <br>
	 *  
	 */
	private void findCertsInDir( File dir ) {
		String[] children = dir.list();
		
		for( int i = 0; i < children.length; i++ ) {
			String filename = children[i];
			File sub = new File( dir, filename );
			
			if( sub.isDirectory() ) {
				// USER is matched in any case and .svn exactly; neither subtree is scanned, at any
				// depth.
				if( "USER".equalsIgnoreCase( filename ) ) {
					continue;
				}
				if( ".svn".equals( filename ) ) {
					continue;
				}
				findCertsInDir( sub );
			}else {
				if( isAllowdCertFile(sub) ) {
					checkCertAndSave( sub );
				}
			}
			
		}//end of for
	}

	private void checkCertAndSave(File file) {
		FileInputStream in = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
			in = new FileInputStream( file );
			// generateCertificate reads one certificate from the stream. Certificate equality
			// compares encoded forms, so the same certificate found in two files is stored once.
			X509Certificate cert = (X509Certificate)cf.generateCertificate( in );
			
			caCerts.add( cert );
			
		} catch (CertificateException e) {
			throw new IllegalStateException( "ca cert[" + file.getAbsolutePath() + "] loading failed. : " + e.getMessage(), e );
		} catch (FileNotFoundException e) {
			throw new IllegalStateException( "ca cert file[" + file.getAbsolutePath() + "] not not exists." + e.getMessage(), e );
		} finally {
			// Runs whether parsing succeeded or threw. A failure to close is dropped so it cannot
			// replace the exception being thrown.
			if( in != null )
				try { in.close(); } catch (IOException ignore) {}
		}
		
	}

	private boolean isAllowdCertFile( File certFile ) {
		boolean matched = false;
		for( int i = 0; i < ALLOWD_CERT_FILE_EXTENSION_LIST.length; i++ ) {
			
			if( ALLOWD_CERT_FILE_EXTENSION_LIST[i].equalsIgnoreCase( getFileExtension(certFile) ) ) {
				matched = true;
				break;
			}	
		}
		return matched;
	}
	
	private String getFileExtension(File file){
		// Name of the file
		String fileName = file.getName();
		 
		// Using lastIndexOf method to get the position of
		// the last period(.) in the string included.
		// Using substring method to get substring from the position
		if(fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
			return fileName.substring( fileName.lastIndexOf(".")+1 );
		else return "";
	}
	
	
	
}
