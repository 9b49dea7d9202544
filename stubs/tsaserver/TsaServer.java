package tsaserver;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;

/**
 * Stand-in for a TSA server, on 127.0.0.1: answers each DER TimeStampReq on a
 * connection with a granted DER TimeStampResp, signed by Bouncy Castle with a
 * new RSA key and self-signed certificate, written to the given file.
 */
public class TsaServer extends Thread {

	private ServerSocket server;

	private TimeStampTokenGenerator generator;

	private long serial;

	public TsaServer(int port, String certFile) throws Exception {
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		keyGen.initialize(2048);
		KeyPair keys = keyGen.generateKeyPair();
		long now = System.currentTimeMillis();
		X500Name name = new X500Name("CN=Stand-in TSA " + now);
		X509CertificateHolder cert = new JcaX509v3CertificateBuilder(name,
				BigInteger.valueOf(now), new Date(now - 3600000L), new Date(
						now + 365 * 86400000L), name, keys.getPublic())
				.addExtension(Extension.extendedKeyUsage, true,
						new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys
						.getPrivate()));
		Files.write(Paths.get(certFile), cert.getEncoded());

		generator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
						keys.getPrivate(), cert),
				new JcaDigestCalculatorProviderBuilder().build().get(
						new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.2.3.4.1"));
		generator.addCertificates(new CollectionStore<>(List.of(cert)));
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		try {
			while (true) {
				Socket client = server.accept();
				new Thread(() -> serve(client)).start();
			}
		} catch (IOException ex) {
			// closed
		}
	}

	private void serve(Socket client) {
		try (Socket c = client;
				ASN1InputStream in = new ASN1InputStream(c.getInputStream())) {
			ASN1Primitive req;
			while ((req = in.readObject()) != null) {
				TimeStampToken token;
				synchronized (generator) {
					token = generator.generate(new TimeStampRequest(
							TimeStampReq.getInstance(req)), BigInteger
							.valueOf(++serial), new Date());
				}
				c.getOutputStream().write(
						new TimeStampResp(new PKIStatusInfo(PKIStatus.granted),
								token.toCMSSignedData().toASN1Structure())
								.getEncoded());
			}
		} catch (Exception ex) {
			System.out.println("TSA: " + ex.toString());
		}
	}

	public static void main(String[] args) throws Exception {
		TsaServer tsa = new TsaServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("TSA listening on 127.0.0.1:" + tsa.getPort()
				+ ", certificate in " + args[1]);
		tsa.run();
	}
}
