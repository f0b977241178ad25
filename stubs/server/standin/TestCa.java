/*
 * Stand-in for the bank's certificate authority: a test CA (its name below and an RSA key made when
 * the server first issues). It issues a certificate for a PKCS#10 request whose signature verifies
 * with the request's own key: the request's subject and key, valid for a year, SHA256withRSA
 * (Bouncy Castle 1.46).
 */
package standin;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

final class TestCa {

	static final String NAME = "CN=Security Test CA,O=Bank Stand-in,C=CN";

	private static final KeyPair KEY;

	static {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KEY = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private TestCa() {
	}

	/** The certificate (Base64 of DER) for a Base64 PKCS#10 request whose signature verifies. */
	static String issue(byte[] base64Request) throws GeneralSecurityException {
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(base64Request));
		if (!request.verify("BC")) {
			throw new SignatureException("the request's signature does not verify with its key");
		}
		long now = System.currentTimeMillis();
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(now));
		generator.setIssuerDN(new X509Principal(NAME));
		generator.setSubjectDN(new X509Principal(request.getCertificationRequestInfo().getSubject()));
		generator.setNotBefore(new Date(now - 60000L));
		generator.setNotAfter(new Date(now + 365L * 24 * 3600 * 1000));
		generator.setPublicKey(request.getPublicKey("BC"));
		generator.setSignatureAlgorithm("SHA256withRSA");
		return Base64.getEncoder().encodeToString(generator.generate(KEY.getPrivate(), "BC").getEncoded());
	}
}
