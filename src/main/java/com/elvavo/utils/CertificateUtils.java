/*
 * Loads an X.509 certificate from a file, and separately checks that the current time falls inside
 * a certificate's validity period.
 */
package com.elvavo.utils;

import com.elvavo.ElvavoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public class CertificateUtils {
	/**
	 * Returns null when the file cannot be opened or does not parse as a certificate, and the
	 * input stream is closed in either case.
	 */
	public static X509Certificate loadCertificate(final File fileCert) {

		X509Certificate cert = null;
		InputStream inStream = null;

		try {
			inStream = new FileInputStream(fileCert);
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			cert = (X509Certificate) cf.generateCertificate(inStream);
		} catch (FileNotFoundException | CertificateException ex) {
			ElvavoLog.errorWithThrowable("Failed to read cert. " + fileCert, ex);
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException ex) {
					ElvavoLog.warn("Error on close CA input stream" + ex.getMessage());
				}
			}
		}

		return cert;
	}

    /**
     * Throws CertificateExpiredException after the end time or CertificateNotYetValidException
     * before the start time, so the debug line is reached only when neither is thrown.
     */
    public static void checkCertificateValidity(final X509Certificate cert)
            throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
        ElvavoLog.debug("Passed certificate valid time check");
    }

}
