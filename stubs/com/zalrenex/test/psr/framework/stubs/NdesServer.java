/*
 * Stand-in for the SCEP/NDES server, which can't be had here. It is test code, kept out of the
 * project's jar. On embedded Jetty bound to 127.0.0.1 it serves:
 * - /certsrv/mscep_admin/: the admin page, which answers HTTP Basic as the domain user with a page in
 *   UTF-16 holding a fresh one-time challenge password;
 * - /certsrv/mscep/mscep.dll: SCEP, done by jscep's ScepServlet, in front of a small CA made at start
 *   that issues a certificate for each request carrying an unused challenge, and finds it by serial.
 * Run: NdesServer port domain user password, or -Dndes.port, -Dndes.domain, -Dndes.user, -Dndes.password.
 */
package com.zalrenex.test.psr.framework.stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jscep.server.ScepServlet;
import org.jscep.transaction.FailInfo;
import org.jscep.transaction.OperationFailureException;
import org.jscep.transaction.TransactionId;
import org.jscep.transport.response.Capability;

public class NdesServer extends ScepServlet {
	private static final X500Name CA_NAME = new X500Name("CN=NDES stand-in CA");
	private final SecureRandom random = new SecureRandom();
	private final AtomicLong lastSerial = new AtomicLong();
	private final Set<String> unusedChallenges = ConcurrentHashMap.newKeySet();
	private final Map<BigInteger, X509Certificate> issued = new ConcurrentHashMap<>();
	private final KeyPair caKeys;
	private final X509Certificate caCert;

	NdesServer() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048, random);
		caKeys = generator.generateKeyPair();
		caCert = issue(CA_NAME, SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()), true);
	}

	private X509Certificate issue(X500Name subject, SubjectPublicKeyInfo publicKey, boolean ca) throws Exception {
		Date now = new Date();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(CA_NAME,
				BigInteger.valueOf(lastSerial.incrementAndGet()), new Date(now.getTime() - 60000L),
				new Date(now.getTime() + 365L * 24 * 3600 * 1000), subject, publicKey);
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	@Override
	protected List<X509Certificate> doEnrol(PKCS10CertificationRequest request, X509Certificate sender,
			TransactionId transactionId) throws Exception {
		Attribute[] challenge = request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
		if (challenge.length == 0 || !unusedChallenges.remove(
				((ASN1String) challenge[0].getAttrValues().getObjectAt(0)).getString())) {
			throw new OperationFailureException(FailInfo.badRequest);
		}
		X509Certificate cert = issue(request.getSubject(), request.getSubjectPublicKeyInfo(), false);
		issued.put(cert.getSerialNumber(), cert);
		return Collections.singletonList(cert);
	}

	@Override
	protected List<X509Certificate> doGetCert(X500Name issuer, BigInteger serial) {
		X509Certificate cert = issued.get(serial);
		// An empty answer makes ScepServlet fail the request with badCertId.
		return cert == null ? Collections.<X509Certificate>emptyList() : Collections.singletonList(cert);
	}

	@Override
	protected Set<Capability> doCapabilities(String identifier) {
		return EnumSet.of(Capability.AES, Capability.SHA_256, Capability.POST_PKI_OPERATION);
	}

	@Override
	protected List<X509Certificate> doGetCaCertificate(String identifier) {
		// Only the CA certificate is offered here, and its own key both decrypts and signs SCEP
		// messages, whereas NDES hands out separate RA certificates for encryption and signing
		// along with the CA certificate.
		return Collections.singletonList(caCert);
	}

	@Override
	protected List<X509Certificate> getNextCaCertificate(String identifier) {
		return Collections.emptyList();
	}

	@Override
	protected List<X509Certificate> doGetCertInitial(X500Name issuer, X500Name subject, TransactionId id) {
		return Collections.emptyList();
	}

	@Override
	protected X509CRL doGetCrl(X500Name issuer, BigInteger serial) {
		return null;
	}

	@Override
	protected PrivateKey getRecipientKey() {
		return caKeys.getPrivate();
	}

	@Override
	protected X509Certificate getRecipient() {
		return caCert;
	}

	@Override
	protected PrivateKey getSignerKey() {
		return caKeys.getPrivate();
	}

	@Override
	protected X509Certificate getSigner() {
		return caCert;
	}

	@Override
	protected X509Certificate[] getSignerCertificateChain() {
		return new X509Certificate[] { caCert };
	}

	/** The NDES admin page: a fresh challenge password for each authenticated GET. */
	private class AdminPage extends HttpServlet {
		private final String authorization;

		AdminPage(String domain, String user, String password) {
			authorization = "Basic " + Base64.getEncoder().encodeToString(
					(domain + "\\" + user + ":" + password).getBytes(StandardCharsets.UTF_8));
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			if (!authorization.equals(request.getHeader("Authorization"))) {
				response.setHeader("WWW-Authenticate", "Basic realm=\"NDES\"");
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			String challenge = new BigInteger(64, random).toString(16).toUpperCase();
			// Challenges here stay valid until used and pile up without limit, while NDES lets
			// each one expire after a configured time and keeps only a limited number at once.
			unusedChallenges.add(challenge);
			response.setContentType("text/html; charset=UTF-16");
			response.getOutputStream().write(("<HTML><BODY><P> The enrollment challenge password is: <B> "
					+ challenge + " </B> <P> This password can be used only once.</BODY></HTML>")
					.getBytes(StandardCharsets.UTF_16));
		}
	}

	/** Starts the stand-in on 127.0.0.1 at port (0 for a free one). */
	public static Server start(int port, String domain, String user, String password) throws Exception {
		NdesServer scep = new NdesServer();
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(scep), "/certsrv/mscep/mscep.dll");
		context.addServlet(new ServletHolder(scep.new AdminPage(domain, user, password)), "/certsrv/mscep_admin/*");
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		String[] settings = args.length == 4 ? args : new String[] { System.getProperty("ndes.port"),
				System.getProperty("ndes.domain"), System.getProperty("ndes.user"), System.getProperty("ndes.password") };
		start(Integer.parseInt(settings[0]), settings[1], settings[2], settings[3]).join();
	}
}
