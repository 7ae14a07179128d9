/*
 * Reads the key entries of a PKCS#12 stream and signs bytes as CMS SignedData with SHA256withRSA,
 * all through the Bouncy Castle provider that the static block registers when the class loads.
 * loadPkcs12Store returns p12Store pairs whose chain and key match the parameters of the two
 * public signing methods. Those two differ only in output and both go through sign:
 * getDetachedSignedContent leaves the content out and returns Base64 text, and getSignedContent
 * embeds it and returns DER bytes. getDeviceCertIdentity returns its argument unchanged.
 */
package com.zalrenex.test.psr.framework.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

public class CryptoUtils {

	static {
		// The lookups below name the provider "BC", and without this registration they fail with
		// NoSuchProviderException; Security.addProvider returns -1 and changes nothing when BC is
		// already installed.
		Security.addProvider(new BouncyCastleProvider());
	}

	/** One key entry of a PKCS#12 store: its chain, end-entity first, and its private key. */
	public static class p12Store {
		private final X509Certificate[] certChain;
		private final PrivateKey privateKey;

		p12Store(X509Certificate[] certChain, PrivateKey privateKey) {
			this.certChain = certChain;
			this.privateKey = privateKey;
		}

		public X509Certificate[] getCertChain() {
			return certChain;
		}

		public PrivateKey getPrivateKey() {
			return privateKey;
		}
	}

	/**
	 * Gives one p12Store per key entry in the store's alias order; certificate-only entries are
	 * skipped, so a store with no key entry gives an empty list. The stream is read but not
	 * closed. Every GeneralSecurityException, such as an unrecoverable key under a wrong key
	 * password, leaves as IOException, the same type load throws for a damaged stream.
	 */
	public static List<p12Store> loadPkcs12Store(InputStream in, String storePassword,
			String keyPassword) throws IOException {
		List<p12Store> stores = new ArrayList<p12Store>();
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
			ks.load(in, storePassword.toCharArray());
			for (String alias : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias)) {
					Certificate[] chain = ks.getCertificateChain(alias);
					// copyOf with X509Certificate[].class turns the Certificate[] into the typed
					// array p12Store holds, keeping the store's order.
					stores.add(new p12Store(Arrays.copyOf(chain, chain.length, X509Certificate[].class),
							(PrivateKey) ks.getKey(alias, keyPassword.toCharArray())));
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		return stores;
	}

	/** A detached CMS SignedData over content, carrying the chain: DER, then Base64. */
	public static String getDetachedSignedContent(X509Certificate[] certChain, PrivateKey privateKey,
			byte[] content) throws CMSException, IOException {
		// With encapsulate false the output carries no content, so a verifier must supply the same
		// bytes again.
		return Base64.toBase64String(sign(certChain, privateKey, null, content, false));
	}

	/** A CMS SignedData that encapsulates content, of the type contentType (an OID; null means id-data), as DER. */
	public static byte[] getSignedContent(X509Certificate[] certChain, PrivateKey privateKey,
			String contentType, byte[] content) throws CMSException, IOException {
		return sign(certChain, privateKey, contentType, content, true);
	}

	/**
	 * certChain[0] is the signer and must match privateKey, and every chain certificate goes into
	 * the certificates set; an empty chain throws ArrayIndexOutOfBoundsException.
	 */
	private static byte[] sign(X509Certificate[] certChain, PrivateKey privateKey, String contentType,
			byte[] content, boolean encapsulate) throws CMSException, IOException {
		try {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).build(
					new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(privateKey),
					certChain[0]));
			generator.addCertificates(new JcaCertStore(Arrays.asList(certChain)));
			// A content type such as "1.2.840.113549.1.7.1" becomes the eContentType, and a string
			// that is not an OID makes ASN1ObjectIdentifier throw IllegalArgumentException.
			CMSProcessableByteArray data = contentType == null ? new CMSProcessableByteArray(content)
					: new CMSProcessableByteArray(new ASN1ObjectIdentifier(contentType), content);
			CMSSignedData signedData = generator.generate(data, encapsulate);
			return signedData.getEncoded(ASN1Encoding.DER);
		} catch (OperatorCreationException | CertificateEncodingException e) {
			// Builder failures, such as a key that is not RSA, are rethrown as CMSException so the
			// throws clause keeps two types.
			throw new CMSException(e.getMessage(), e);
		}
	}

	/** The CN that names a device in its certificate's subject: its UDID. */
	public static String getDeviceCertIdentity(String udId) {
		return udId;
	}
}
