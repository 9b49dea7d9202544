package jit2630ts;

import java.io.EOFException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import jit.asn1parser.x509.X509Cert;
import jit.jcrypto.Mechanism;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Stand-in for the vendor's TSA client session: RFC 3161 requests and
 * responses in DER over one TCP connection, by Bouncy Castle.
 */
public class TSASession {

	// PKCS#11 digest mechanism type -> digest algorithm
	private static final Map<Integer, String> DIGESTS = Map.of(0x200, "MD2",
			0x210, "MD5", 0x220, "SHA-1");

	private final SecureRandom random = new SecureRandom();

	private Socket socket;

	private ASN1InputStream in;

	private OutputStream out;

	public void openSession(int device, String ip, int port) throws Exception {
		openSession(device, ip, port, 0);
	}

	public void openSession(int device, String ip, int port, int timeout)
			throws Exception {
		if (!TSAEnv.openIDs.contains(device))
			throw new Exception("device " + device + " is not open");
		socket = new Socket();
		socket.connect(new InetSocketAddress(ip, port), timeout);
		socket.setSoTimeout(timeout);
		in = new ASN1InputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	public byte[] requestTimeStamp(Mechanism mechanism, byte[] data)
			throws Exception {
		String digest = DIGESTS.get(mechanism.getMechanismType());
		if (digest == null)
			throw new Exception("unsupported digest mechanism: "
					+ mechanism.getMechanismType());
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		generator.setCertReq(true);
		TimeStampRequest request = generator.generate(
				new DefaultDigestAlgorithmIdentifierFinder().find(digest)
						.getAlgorithm(), MessageDigest.getInstance(digest)
						.digest(data), new BigInteger(64, random));
		out.write(request.getEncoded());
		out.flush();

		ASN1Primitive answer = in.readObject();
		if (answer == null)
			throw new EOFException("the TSA closed the connection");
		TimeStampResponse response = new TimeStampResponse(
				TimeStampResp.getInstance(answer));
		if (response.getStatus() > PKIStatus.GRANTED_WITH_MODS)
			throw new Exception("TSA status " + response.getStatus() + ": "
					+ response.getStatusString());
		response.validate(request);
		return response.getEncoded();
	}

	public boolean verifyTimeStamp(byte[] response) throws Exception {
		return verifyTimeStamp(response, null);
	}

	/** verifies the token's signature with cert, or else the certificate it carries */
	public boolean verifyTimeStamp(byte[] response, X509Cert cert)
			throws Exception {
		TimeStampToken token = new TimeStampResponse(response)
				.getTimeStampToken();
		JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();
		SignerInformationVerifier verifier = cert != null ? builder
				.build(cert.getCertificate()) : builder
				.build((X509CertificateHolder) token.getCertificates()
						.getMatches(token.getSID()).iterator().next());
		try {
			return token.toCMSSignedData().getSignerInfos().get(token.getSID())
					.verify(verifier);
		} catch (CMSException ex) {
			return false;
		}
	}

	public TimeStamp parserTimeStamp(byte[] response) throws Exception {
		return new TimeStamp(new TimeStampResponse(response).getTimeStampToken()
				.getTimeStampInfo().toASN1Structure().getGenTime());
	}

	public void closeSession() {
		try {
			socket.close();
		} catch (Exception ex) {
		}
	}
}
