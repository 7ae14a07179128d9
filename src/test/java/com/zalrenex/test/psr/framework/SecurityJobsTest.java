package com.zalrenex.test.psr.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.UUID;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.zalrenex.test.psr.framework.jmeter.SignGeneratorForJMeter;
import com.zalrenex.test.psr.framework.stubs.NdesServer;
import com.zalrenex.test.psr.framework.utilities.CryptoUtils;
import com.zalrenex.test.psr.framework.utilities.ScepUtil;

/** The jobs of ScepUtil, CryptoUtils and the sampler, against the NDES stand-in from stubs/. */
public class SecurityJobsTest {
	/**
	 * The accented letters make the UTF-8 form multi-byte, and the checks compare against
	 * CONTENT's UTF-8 bytes, so they pass only if those exact bytes are signed.
	 */
	private static final String CONTENT = "<payload><device>\u00e9t\u00e9</device></payload>";
	private static Server server;
	private static String dir;
	private static String uuid;
	private static String serial;
	private static String challengeWithWrongPassword;

	@BeforeClass
	public static void enrolOneDevice() throws Exception {
		server = NdesServer.start(0, "TESTDOMAIN", "scepuser", "sceppass");
		// Port 0 lets Jetty pick a free port, read back from the first connector to build the URLs
		// below.
		String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		ScepUtil.setDomain("TESTDOMAIN");
		ScepUtil.setUserName("scepuser");
		ScepUtil.setPassword("wrong");
		ScepUtil.setKeyType("RSA");
		ScepUtil.setKeySize(2048);
		ScepUtil.setScepName("ndes");
		ScepUtil.setScepUrl(base + "/certsrv/mscep/mscep.dll");
		ScepUtil.setChallengeUrl(base + "/certsrv/mscep_admin/");
		ScepUtil.Init();
		// Asked before any right password: the JDK sends the credentials it has seen accepted again.
		challengeWithWrongPassword = ScepUtil.getChallengeStr();
		ScepUtil.setPassword("sceppass");
		// The trailing slash matters because paths are built by plain concatenation, as in dir +
		// uuid + ".p12".
		dir = Files.createTempDirectory("certificates").toString() + "/";
		uuid = UUID.randomUUID().toString();
		serial = ScepUtil.getCertSerialNumber(uuid, dir);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * The store is named after the UUID, and that same string serves as store and key password;
	 * chain[0] of entry 0 is the end-entity certificate.
	 */
	private static X509Certificate deviceCert(String storePassword) throws Exception {
		try (InputStream in = new FileInputStream(dir + uuid + ".p12")) {
			return CryptoUtils.loadPkcs12Store(in, storePassword, storePassword).get(0).getCertChain()[0];
		}
	}

	@Test
	public void challengeNeedsTheDomainCredentials() throws Exception {
		assertNull(challengeWithWrongPassword);
		assertNotNull(ScepUtil.getChallengeStr());
	}

	@Test
	public void enrolmentSavesTheDeviceStoreAndIsFoundBySerial() throws Exception {
		assertNotNull(serial);
		X509Certificate cert = deviceCert(uuid);
		assertEquals(serial, cert.getSerialNumber().toString());
		X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
		assertEquals(uuid, IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue()));
		assertEquals(0, ScepUtil.fetchEnrolledCert(serial));
		assertEquals(1, ScepUtil.fetchEnrolledCert("987654321"));
		assertNull(ScepUtil.getCertSerialNumber(UUID.randomUUID().toString(), dir + "missing/"));
	}

	@Test(expected = IOException.class)
	public void wrongStorePasswordIsAnIOException() throws Exception {
		deviceCert("wrong");
	}

	private static SampleResult sample(String methodCall, String selfSigned, String filePath, String deviceUUID) {
		Arguments arguments = new Arguments();
		arguments.addArgument("filePath", filePath);
		arguments.addArgument("deviceUUID", deviceUUID);
		arguments.addArgument("content", CONTENT);
		arguments.addArgument("selfSigned", selfSigned);
		arguments.addArgument("methodCall", methodCall);
		JavaSamplerContext context = new JavaSamplerContext(arguments);
		SignGeneratorForJMeter sampler = new SignGeneratorForJMeter();
		sampler.setupTest(context);
		return sampler.runTest(context);
	}

	private static void assertSignedBy(X509Certificate signer, CMSSignedData signed) throws Exception {
		// verify recomputes the digest over the content held by signed and checks the signature
		// with the public key of signer.
		SignerInformation info = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer)));
	}

	@Test
	public void samplerSignsTheContent() throws Exception {
		byte[] content = CONTENT.getBytes(StandardCharsets.UTF_8);
		String p12 = dir + uuid + ".p12";
		X509Certificate device = deviceCert(uuid);

		SampleResult detached = sample("getSignedStringFortheCertificate", "N", p12, uuid);
		assertTrue(detached.isSuccessful());
		byte[] der = Base64.decode(detached.getResponseDataAsString());
		// No encapsulated content marks the detached form, so the check needs CONTENT attached
		// again through the two-argument constructor.
		assertNull(new CMSSignedData(der).getSignedContent());
		assertSignedBy(device, new CMSSignedData(new CMSProcessableByteArray(content), der));

		for (String selfSigned : new String[] { "N", "Y" }) {
			SampleResult result = sample("getSignedData", selfSigned, p12, uuid);
			assertTrue(result.isSuccessful());
			CMSSignedData signed = new CMSSignedData(result.getResponseData());
			assertArrayEquals(content, (byte[]) signed.getSignedContent().getContent());
			// "Y" switches the expected signer to ScepUtil's self-signed certificate, and "N"
			// keeps the enrolled device certificate.
			assertSignedBy(selfSigned.equals("Y") ? ScepUtil.getSelfCert() : device, signed);
		}
	}

	@Test
	public void samplerReportsItsErrors() {
		String unknown = UUID.randomUUID().toString();
		// No .p12 exists for a fresh UUID, so signing must fail and the response code must not be
		// 200.
		SampleResult failed = sample("getSignedData", "N", dir + unknown + ".p12", unknown);
		assertFalse(failed.isSuccessful());
		assertFalse("200".equals(failed.getResponseCode()));
		// A methodCall the sampler doesn't handle, such as "encrypt", is answered with this text
		// as response data.
		assertEquals("Improper usage of encryption method",
				sample("encrypt", "N", dir + unknown + ".p12", unknown).getResponseDataAsString());
	}
}
