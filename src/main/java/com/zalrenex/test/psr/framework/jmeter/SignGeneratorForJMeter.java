/*
 * A JMeter Java sampler that signs a text payload and times the signing as one sample. The signing
 * key comes either from a device's PKCS#12 file or from ScepUtil's self-signed certificate.
 * setupTest reads selfSigned and methodCall, and it must run before runTest, which uses both.
 * runTest rereads filePath, deviceUUID and content on every sample and calls one of the two static
 * signing methods. It reports either a text response or binary PKCS#7 bytes. Loaded stores go into
 * a static cache that all sampler instances and threads share.
 */
package com.zalrenex.test.psr.framework.jmeter;

import com.zalrenex.test.psr.framework.utilities.CryptoUtils;
import com.zalrenex.test.psr.framework.utilities.ScepUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.bouncycastle.cms.CMSException;

public class SignGeneratorForJMeter extends AbstractJavaSamplerClient {

	private String deviceUUID;
	private String filePath;
	private String content;
	private String selfSigned;
	private String methodCall;

	/**
	 * Shared by every sampler instance and thread, and read or written only through the
	 * synchronized getCertFromMap. Entries are keyed by UUID alone, so a second file path with an
	 * already-cached UUID gets the first-loaded store.
	 */
	private static Map<String, CryptoUtils.p12Store> certMap = new HashMap<>();
	
	/**
	 * Loads the first entry of the device's PKCS#12 store once and caches it
	 * by device UUID; the UUID also serves as the store password.
	 */
	private synchronized static CryptoUtils.p12Store getCertFromMap(String filePath,
			String deviceUUID) throws IOException {
		
		CryptoUtils.p12Store cert = certMap.get(deviceUUID);
		if(cert !=null){
			return cert;
		}
		
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filePath);
			List<CryptoUtils.p12Store> certList = CryptoUtils.loadPkcs12Store(inputStream,
					deviceUUID, deviceUUID);
			// Only the first store entry is kept. If the list is empty this line throws, nothing
			// is cached, and the next call tries the load again.
			certMap.put(deviceUUID, certList.get(0));
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		return certMap.get(deviceUUID);

	}

	/**
	 * Produces a detached signature string over the UTF-8 bytes of content, using the cached chain
	 * and private key.
	 */
	public static String getSignedStringFortheCertificate(String filePath,
			String deviceUUID, String content)
			throws InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchProviderException,
			CertStoreException, CMSException,
			IOException {

		CryptoUtils.p12Store cert = getCertFromMap(filePath, deviceUUID);

		return CryptoUtils.getDetachedSignedContent(cert.getCertChain(),
				cert.getPrivateKey(), content.getBytes("UTF-8"));
	}
	public static byte[] getSignedData(String filePath,
			String deviceUUID, String content,boolean selfsigned)
			throws InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchProviderException,
			CertStoreException, CMSException,
			IOException {

		// The self-signed branch ignores filePath and deviceUUID, signing with ScepUtil's
		// certificate as a one-element chain and its matching key.
		if(selfsigned){
			X509Certificate[] selfSignCert ={ScepUtil.getSelfCert()};
			return CryptoUtils.getSignedContent(
					selfSignCert,
					ScepUtil.getSelfKey(), null, content.getBytes("UTF-8"));
		}else{
			CryptoUtils.p12Store cert = getCertFromMap(filePath, deviceUUID);
			
			
			return CryptoUtils.getSignedContent(
					cert.getCertChain(),
					cert.getPrivateKey(), null, content.getBytes("UTF-8"));
		}
		
	}
	
	/**
	 * These defaults fill the JMeter GUI. For selfSigned and methodCall, the '|' strings list the
	 * choices and must be replaced with exactly one of them.
	 */
	public Arguments getDefaultParameters() {
		Arguments defaultParameters = new Arguments();
		defaultParameters
				.addArgument(
						"filePath",
						"/home/testuser/workspace/PSRFrameworkV1/certificates/27b80830-f448-4f9a-9838-da4b48177717.p12");
		defaultParameters.addArgument("deviceUUID",
				"27b80830-f448-4f9a-9838-da4b48177717");
		defaultParameters.addArgument("content",
				"Supply the XML Payload here for encrypting");
		defaultParameters.addArgument("selfSigned",
				"Y|N");
		defaultParameters.addArgument("methodCall",
				"getSignedStringFortheCertificate|getSignedData");
		return defaultParameters;
	}

	public SampleResult runTest(JavaSamplerContext context) {

		SampleResult result = new SampleResult();
		boolean success = true;

		String strEncryptedResult = null;
		byte[] encryptedBytes = null;

		/**
		 * Gather all the arguments
		 */

		deviceUUID = context.getParameter("deviceUUID");
		filePath = context.getParameter("filePath");
		content = context.getParameter("content");

		// Timing starts after the parameters are read. It covers the store load on the first call
		// for a UUID, and the signing on every call.
		result.sampleStart();

		try {

			if (methodCall.equals("getSignedStringFortheCertificate")) {
				strEncryptedResult = SignGeneratorForJMeter.getSignedStringFortheCertificate(
						filePath, deviceUUID, content);

			} else {
				if (methodCall.equals("getSignedData")) {
					// Only an exact "Y" selects self-signing. Any other value, including "y", uses
					// the PKCS#12 store.
					if(selfSigned.equals("Y")){
						encryptedBytes = SignGeneratorForJMeter.getSignedData(filePath,
								deviceUUID, content,true);
					}else{
						encryptedBytes = SignGeneratorForJMeter.getSignedData(filePath,
								deviceUUID, content,false);
					}
				} else {
					// An unrecognised methodCall is still reported as a success, with this message
					// as the text response.
					strEncryptedResult = "Improper usage of encryption method";
				}
			}

		} catch (Exception e) {
			System.out.println("JMeter java class: Error while encrypting");
			success = false;

			e.printStackTrace();
		}

		result.sampleEnd();
		result.setSuccessful(success);
		if (success) {
			result.setResponseMessageOK();
			result.setResponseCodeOK();
		}
		result.setSampleLabel("Encryption Request");

		// The response body is chosen by methodCall. Every value except getSignedData, unknown
		// ones included, yields text, which can be null after a failure.
		if (!methodCall.equals("getSignedData")) {
			result.setContentType("text/xml; charset=utf-8");
			result.setDataType("text");

			result.setResponseData(strEncryptedResult, null);
		}
		if (methodCall.equals("getSignedData")) {
			result.setContentType("application/pkcs7-signature");
			result.setDataType("bin");

			result.setResponseData(encryptedBytes);
		}
		return result;

	}

	/**
	 * methodCall and selfSigned are read here once, so they stay fixed across samples, while the
	 * other parameters are reread in runTest.
	 */
	public void setupTest(JavaSamplerContext context) {

		/**
		 * Gather all the arguments
		 */

		selfSigned = context.getParameter("selfSigned");
		methodCall = context.getParameter("methodCall");

	}

}
