/*
 * Obtains certificates from a SCEP server for test devices and saves each one with its new private
 * key as a PKCS#12 file. The static setters hold the configuration. Init then builds a key
 * generator, a self-signed identity and the SCEP client, and registers HTTP credentials for the
 * whole JVM. Each enrolment fetches a one-time challenge by scraping the challenge page, sends a
 * signed PKCS#10 request, and writes the returned chain to disk. fetchEnrolledCert asks the server
 * for a certificate by serial to confirm that it was issued. All methods except the setters and
 * checkThisOut need Init to have run.
 */
package com.zalrenex.test.psr.framework.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jscep.client.CertificateVerificationCallback;
import org.jscep.client.Client;
import org.jscep.client.EnrollmentResponse;

public class ScepUtil {
	/**
	 * Set by generateSelfSignedCert and given to the SCEP client as the requester identity on
	 * every enrol and getCertificate call.
	 */
	private static PrivateKey selfKey = null;
	private static X509Certificate selfCert = null;
	private static String domain;
	private static String userName;
	private static String password;
	private static String keyType;
	private static Integer keySize;
	/**
	 * Passed as the profile argument to each enrol and getCertificate call.
	 */
	private static String scepName;
	private static URL scepUrl;
	private static URL challengeUrl;

    public static void setDomain(String domain) {
        ScepUtil.domain = domain;
    }

    public static void setUserName(String userName) {
        ScepUtil.userName = userName;
    }

    public static void setPassword(String password) {
        ScepUtil.password = password;
    }

    public static void setKeyType(String keyType) {
        ScepUtil.keyType = keyType;
    }

    public static void setKeySize(Integer keySize) {
        ScepUtil.keySize = keySize;
    }
    
    public static void setScepName(String scepName) {
        ScepUtil.scepName = scepName;
    }

    /**
     * Parses eagerly, so a malformed address fails here rather than in Init.
     */
    public static void setScepUrl (String scepUrl) throws MalformedURLException {
        ScepUtil.scepUrl = new URL(scepUrl);
    }

    public static void setChallengeUrl (String challengeUrl) throws MalformedURLException {
        ScepUtil.challengeUrl = new URL(challengeUrl);
    }

    /**
     * Created in Init from keyType and keySize, and shared by the self-signed identity and every
     * enrolment key pair.
     */
    private static KeyPairGenerator keyGen = null;
	private static Client scepClient = null;
	/**
	 * Total number of attempts per challenge fetch; the attempts run back to back with no pause
	 * between them.
	 */
	private static final int RETRIES = 3;
    /**
     * Used only as the read timeout, so each attempt may block for up to ten seconds on a stalled
     * read.
     */
    private static final int DELAY_IN_MS = 10000;
    private static final String CHALLENGE_START_DELIMITER = "challenge password is:";
    private static final String CHALLENGE_END_DELIMITER = "</B> ";
    
    static {
        // Registers Bouncy Castle so that the "BC" provider lookups below resolve; adding it again
        // when it is already installed has no effect.
        Security.addProvider(new BouncyCastleProvider());
    }

    /*
     * ----------------------------------------------------------------
     * CallBack handler to do the trust verification.
     * ----------------------------------------------------------------
     */

    private static class ConsoleCallbackHandler implements CallbackHandler {
        /*
         * (non-Javadoc)
         * @see javax.security.auth.callback.CallbackHandler#handle(javax.security
         * .auth.callback.Callback[])
         */
        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            // Marks every certificate verification request as verified and throws on any other
            // callback type, so the client proceeds with whatever CA certificate the server sends.
            for (int i = 0; i < callbacks.length; i++) {

                if (callbacks[i] instanceof CertificateVerificationCallback) {
                    // WARNING: You should really confirm the detailed
                    // certificates information before trusting them.
                    ((CertificateVerificationCallback) callbacks[i]).setVerified(true);
                }
                else
                    throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
    }
    
    /*
     * ------------------------------------------------------
     * Create Self Signed Certs
     * ------------------------------------------------------
     */
    public static void Init() throws Exception {
        // Configuration must be complete first: keyType and keySize are read here, scepUrl for the
        // client, and domain, userName and password when a request is later authenticated.
        keyGen = KeyPairGenerator.getInstance(keyType, "BC");
        keyGen.initialize(keySize, new SecureRandom());
        generateSelfSignedCert();

        scepClient = new Client(scepUrl, new ConsoleCallbackHandler());

        // Replaces the JVM-wide default authenticator, so every HTTP connection in the process
        // that receives an authentication challenge gets these credentials. The password is read
        // at request time, so it must be non-null by then.
        Authenticator.setDefault(new Authenticator() {
            @Override
            public PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(domain + "\\" + userName, password.toCharArray());
            }
        });
    }

    /**
     * Builds a self-signed CA certificate in which the issuer and subject are the same name. A
     * random UUID in the CN makes each Init produce a distinct name. Because the signer is SHA1
     * with RSA, keyType must yield RSA keys.
     */
    private static void generateSelfSignedCert() throws Exception {
        Calendar cal = Calendar.getInstance();
        // Backdating by one day keeps the certificate valid despite clock skew; the expiry ends up
        // two years after that backdated start.
        cal.add(Calendar.DATE, -1);
        Date notBefore = cal.getTime();
        cal.add(Calendar.YEAR, 2);
        Date notAfter = cal.getTime();

        KeyPair root_key = keyGen.generateKeyPair();
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(root_key.getPublic().getEncoded());
        X500Name issuer = new X500Name("O=development, CN=My Root CA (" + UUID.randomUUID().toString() + ")");
        X509v3CertificateBuilder gen = new X509v3CertificateBuilder(
                issuer,
                new BigInteger("1"),
                notBefore,
                notAfter,
                issuer,
                spki);
        gen.addExtension(X509Extension.basicConstraints,
                true,
                new BasicConstraints(true).toASN1Primitive());
        gen.addExtension(X509Extension.keyUsage,
                true,
                new KeyUsage(KeyUsage.keyCertSign | KeyUsage.digitalSignature | KeyUsage.cRLSign).toASN1Primitive());
        ContentSigner signer = new JcaContentSignerBuilder("SHA1WithRSAEncryption").setProvider("BC").build(root_key.getPrivate());
        X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(gen.build(signer));
        // Both checks throw on failure, so Init aborts instead of keeping an unusable identity.
        cert.checkValidity(new Date());
        cert.verify(root_key.getPublic());
        selfKey = root_key.getPrivate();
        selfCert = cert;
    }

    /**
     * Writes one key entry, with the certs array as its chain, under alias into a new PKCS#12 file
     * at outFile. It returns false after printing the error if any step fails. The entry itself is
     * given no password here; the store password is applied when the file is written.
     */
    private static boolean createPkcs12Store(String alias, Certificate[] certs, Key privKey, String password, String outFile) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12", "BC");

            // Loading with null input initialises an empty store, and a keystore must be loaded
            // before any entry can be set.
            ks.load(null, null);

            ks.setKeyEntry(alias, privKey, null, certs);

            File file = new File(outFile);
            // If the file already exists, createNewFile leaves it alone, and the stream below then
            // overwrites its contents.
            file.createNewFile();
            try (FileOutputStream os = new FileOutputStream(file)) {
                ks.store(os, password.toCharArray());
                os.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * ------------------------------------------------------
     * Enroll Certificate from the server
     * ------------------------------------------------------
     */
    private static List<X509Certificate> enrolCertificate(Client scepClient, KeyPair keyPair, String challenge, String udId, String topic, Integer enrollmentId) throws Exception {
        X500Name subject = new X500Name("O=MaaS360, OU=" + topic + ", CN=" + CryptoUtils.getDeviceCertIdentity(udId));
        AlgorithmIdentifier sha1withRsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption);
        ASN1Set cpSet = new DERSet(new DERPrintableString(challenge));
        ASN1Set attrs = new DERSet(new ASN1Encodable[] { new Attribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, cpSet) });
        SubjectPublicKeyInfo pkInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());
        CertificationRequestInfo requestInfo = new CertificationRequestInfo(subject, pkInfo, attrs);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(requestInfo.getEncoded());
        byte[] signatureBytes = signer.sign();
        DERBitString signature = new DERBitString(signatureBytes);
        CertificationRequest csr = new CertificationRequest(requestInfo, sha1withRsa, signature);
        EnrollmentResponse response = scepClient.enrol(selfCert, selfKey, new PKCS10CertificationRequest(csr), scepName);
        if (!response.isSuccess()) {
            return null;
        }
        // A selector with no criteria set matches every certificate in the response store.
        CertSelector selector = new X509CertSelector();
        List<X509Certificate> certs = new ArrayList<X509Certificate>(5);
        @SuppressWarnings("unchecked")
        Collection<X509Certificate> certsCollection = (Collection<X509Certificate>) response.getCertStore().getCertificates(selector);
        for (X509Certificate cert : certsCollection) {
            certs.add(cert);
        }
        return certs;
    }

    /**
     * Fetches a fresh challenge and enrols under a fixed topic. A failure to fetch the challenge
     * is caught here and turned into null.
     */
    public static String getCertSerialNumber(String uuid, String outputPath) {
		try {
			return enrolCertificate(uuid, getChallengeStr(), "DummyTopic", 0, outputPath); 			
		} catch (Exception e) {
			return null;
		}
	}
	
    /**
     * Returns 0 when the server returns a certificate whose first entry has the requested serial,
     * and 1 otherwise, including after any error. The serial is parsed as decimal, which matches
     * the string that enrolCertificate returns.
     */
    public static int fetchEnrolledCert(String serialNumber) {
		List<X509Certificate> cert = null;
		try {
			CertStore store = scepClient.getCertificate(selfCert, selfKey, new BigInteger(serialNumber), scepName);
			cert = new ArrayList<X509Certificate>();
			for (Certificate c : store.getCertificates(null)) {
				cert.add((X509Certificate) c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(null != cert && (cert.size() > 0) && cert.get(0).getSerialNumber().equals(new BigInteger(serialNumber))){
				return 0;
		}
		else{
			return 1;
		}
	}

    /**
     * Instance method that reads no state; it prints a fixed message and returns a fixed string.
     */
    public String checkThisOut(String uuid) {
    	System.out.println("This is inside the class scepTest");
    	return "This is the string returned by scep test method"; 
    }
    
    /**
     * Generates a fresh key pair, enrols it, and stores the returned chain at outputPath + uuid +
     * ".p12", using the uuid as both alias and store password. Because the path is joined
     * directly, outputPath needs its trailing separator: "/tmp/" with "abc" gives "/tmp/abc.p12".
     * If the server refuses, the null list makes toArray throw, and the catch turns that into a
     * null result.
     */
    public static String enrolCertificate(String uuid, String challenge, String topic, Integer enrollmentId, String outputPath) {
        try {
            KeyPair keyPair = keyGen.generateKeyPair();
            List<X509Certificate> certs = enrolCertificate(scepClient, keyPair, challenge, uuid, topic, enrollmentId);
            if (!createPkcs12Store(uuid, certs.toArray(new X509Certificate[certs.size()]), keyPair.getPrivate(), uuid, outputPath + uuid +".p12")) {
                return null;
            }

            // The serial is returned in decimal, for example "4660" rather than its hexadecimal
            // form.
            X509Certificate firstCert = certs.get(0);
            return firstCert.getSerialNumber().toString();
        } catch(Exception e) {
            e.printStackTrace();
        }
		return null;
	}
    
    /**
     * Returns null when the page cannot be fetched after all retries or does not contain the
     * challenge in the expected form.
     */
    public static String getChallengeStr() throws Exception {
        return parseAndFindDynamicChallenge(getServerResponse());
    }
    
    /* Retrieves HTML from the url.  */
    private static String getServerResponse() throws Exception {
        return getAuthenticatedResponse(challengeUrl);
    }

    /* Retrieves HTML from the url with authentication credentials */
    private static String getAuthenticatedResponse(URL urlRequest) {
        HttpURLConnection conn;
        int attempts = 0;

        // Loops until a read succeeds or the third failure returns null. The finally block
        // disconnects after every attempt, including the successful one.
        while (true) {
            conn = null;
            try {
                attempts += 1;

                conn = (HttpURLConnection) urlRequest.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);

                conn.setRequestMethod("GET");
                conn.setReadTimeout(DELAY_IN_MS);

                StringBuilder response = new StringBuilder();

                // The body is decoded as UTF-16. readLine drops line breaks, so the lines are
                // joined with no separator, which the parser below relies on only through the
                // delimiters.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-16"));
                String line;
                while((line = in.readLine()) != null) {
                    response.append(line);
                }

                in.close();
                return response.toString();
            } catch (Exception e) {
                if(attempts >= RETRIES){
                    return null;
                }
            } finally {
                if(conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    /* Parse the html and find the dynamic challenge string. */
    private static String parseAndFindDynamicChallenge(String serverResponse) {
        if(serverResponse == null) {
            return null;
        }

        // split takes a regular expression, but the delimiter contains no special characters.
        // Exactly one occurrence is required: none gives length 1 and two give length 3, and both
        // return null.
        String[] splitHtml = serverResponse.split(CHALLENGE_START_DELIMITER);

        if(2 != splitHtml.length) {
            return null;
        }

        String[] splitPassword = splitHtml[1].split(CHALLENGE_END_DELIMITER);
        if(splitPassword.length == 0) {
            return null;
        }

        // Removes each tag non-greedily, then trims. For example, " <B>ABC123</B> rest" is split
        // to " <B>ABC123", stripped to " ABC123", and trimmed to "ABC123".
        return splitPassword[0].replaceAll("\\<.*?>","").trim();
    }
    
	/**
	 * Null until Init has run.
	 */
	public static PrivateKey getSelfKey() {
		return selfKey;
	}	
    
	public static X509Certificate getSelfCert() {
		return selfCert;
	}
}
