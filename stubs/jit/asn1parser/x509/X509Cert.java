package jit.asn1parser.x509;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the vendor's X.509 certificate: read from a DER or PEM file by
 * the JDK.
 */
public class X509Cert {

	private X509Certificate cert;

	public X509Cert(String path) throws Exception {
		try (InputStream in = new FileInputStream(path)) {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(in);
		}
	}

	public X509Certificate getCertificate() {
		return cert;
	}
}
