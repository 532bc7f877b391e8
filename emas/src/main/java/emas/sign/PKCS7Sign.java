/*
 * Builds a PKCS#7 (CMS SignedData) structure over a text string, using a private key, signer
 * certificate and JCA provider that the caller supplies, with SHA-256 as the digest. The single
 * method runs in a fixed order: it validates the alias, registers the signer, wraps the first
 * certificate of the chain in a collection cert store and attaches it, then validates and signs
 * the tbs bytes and returns their encoding. Library exceptions are turned into the
 * emas.sign.exception types or into CertStoreException, and each stage is logged. Afterwards it
 * reads the first email, state, locality, common name, organisational unit and organisation values
 * from the signer's subject name.
 */
package emas.sign;

import emas.common.Logger;
import emas.sign.exception.CertificateRetrievalFault;
import emas.sign.exception.InvalidArgumentPassing;
import emas.sign.exception.PrivateKeyRetrievalFault;
import emas.sign.exception.SignatureGenerationFault;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

public class PKCS7Sign
{

	/* Objects */
	private static Logger logger = Logger.getLogger();

	/**
	 * This function generates a PKCS7 signature
	 *
	 * @param alias
	 * @param privkey
	 * @param tbs
	 * @param certificate
	 * @param certificateChain
	 * @param provider
	 * @param textOrFile
	 * @return
	 * @throws PrivateKeyRetrievalFault
	 * @throws CertificateRetrievalFault
	 * @throws CertStoreException
	 * @throws SignatureGenerationFault
	 * @throws InvalidArgumentPassing
	 */

	public byte[] generatePKCS7(String alias, PrivateKey privkey, String tbs, X509Certificate certificate,
			Certificate[] certificateChain,
			Provider provider, boolean textOrFile) throws PrivateKeyRetrievalFault, CertificateRetrievalFault,
					CertStoreException, SignatureGenerationFault, InvalidArgumentPassing
	{
		logger.debug("Checking for loaded Keystore...");
		/*
		 * Entry alias
		 */
		logger.debug("Checking for alias...");
		// Rejects null, empty and whitespace-only aliases; for example "  " trims to length 0 and
		// throws before any signing work starts.
		if (alias == null || (alias != null && alias.trim().length() == 0))
		{
			logger.error(" Alias is null");
			throw new InvalidArgumentPassing("alias is null");
		}
		logger.debug("Alias is " + alias);
		logger.info("Alias OK");
		/*
		 * Private key
		 */
		logger.info("Retrieving Private Key from the keystore with the specified alias...");
		/*
		 * Cms Signed data
		 */
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		logger.info("Retrieving certificate...");
		/*
		 * Adding the signer with the private key and the certificate
		 */
		logger.debug("Adding the signer with the retrived key and certificate..");
		logger.debug("Algorithm to use for hashing " + CMSSignedDataGenerator.DIGEST_SHA256);
		// The digest is fixed to SHA-256 by its OID, and privkey must match the public key in
		// certificate or the resulting signature will not verify.
		gen.addSigner(privkey, certificate, CMSSignedDataGenerator.DIGEST_SHA256);
		logger.info("Adding the signer OK");
		logger.info("Adding the certificate chain..");
		/*
		 * Adding the first certificate of the chain into the cert store
		 */
		ArrayList certList = new ArrayList();
		// Only element 0 of the chain is embedded, so intermediate and root certificates are not
		// carried in the output; a null or empty array fails here with a runtime exception rather
		// than InvalidArgumentPassing.
		certList.add(certificateChain[0]);

		logger.info("Adding the certificate chain into the certstore..." + certList.size());
		CertStore certsAndCrls = null;
		try
		{
			// A "Collection" store just wraps the in-memory list; both setup failures reach the
			// caller as a CertStoreException with no message.
			certsAndCrls = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(certList));
			if (certsAndCrls == null)
			{
				logger.error("Cert Store is null");
				throw new CertStoreException();
			}
			else
			{
				logger.debug("Cert Store OK");
			}
		} catch (InvalidAlgorithmParameterException e)
		{
			logger.error("Error while generating the certstore");
			throw new CertStoreException();
		} catch (NoSuchAlgorithmException e)
		{
			logger.error("Error while generating the certstore");
			throw new CertStoreException();
		}
		/*
		 * Adding the cert store
		 */
		logger.debug("Adding the cert store...");
		try
		{
			// The store's certificates are copied into the SignedData certificates field, so
			// verifiers can find the signer certificate inside the blob.
			gen.addCertificatesAndCRLs(certsAndCrls);
			logger.info("Adding the cert store OK");
		} catch (CMSException e)
		{
			logger.error("Error while adding the cert store");
			throw new CertStoreException();
		}

		/*
		 * to be signed
		 */
		logger.info("Checking for to-be-signed(tbs) parameter");
		// This check runs after cert store setup, so a bad chain is reported before a missing tbs.
		if (tbs == null
				|| (tbs != null && tbs.trim().length() == 0))
		{
			logger.info("tbs is null or length is 0");
			throw new InvalidArgumentPassing(
					"tbs is null or length is 0");
		}
		logger.info("Tbs is OK");
		// getBytes uses the platform default charset, so a verifier must rebuild the same bytes
		// from the string to check a detached signature.
		CMSProcessable content = new CMSProcessableByteArray(tbs.getBytes());

		/* Sign the to be signed data */
		CMSSignedData signed = null;
		try
		{
			logger.info("Generating the signed data...");
			// In this library the boolean means encapsulate: true embeds the tbs bytes in the
			// SignedData, false produces a detached signature; the provider supplies the digest
			// and signature implementations.
			signed = gen
					.generate(content, textOrFile, provider);
			if (signed == null)
			{
				logger.error("Signed is null");
				throw new SignatureGenerationFault("Signed Data is null");
			}
			else
			{
				logger.info("Successfully generated signed data");
			}
		} catch (NoSuchAlgorithmException e)
		{
			logger.error("Could not generate signed Data");
			throw new SignatureGenerationFault("No such algorithm", e);
		} catch (CMSException e)
		{
			logger.error("Could not generate signed Data");
			throw new SignatureGenerationFault("CMS Exception", e);
		}
		logger.info("Signing OK");
		logger.info("Getting the pkcs7 signed bytes..");
		byte[] pkcs7 = null;
		byte[] signeddata = null;
		try
		{
			// Yields the ASN.1 encoding of the whole ContentInfo, which is the byte array returned
			// to the caller.
			pkcs7 = signed.getEncoded();
			if (pkcs7 == null)
			{
				logger.error("pkcs7 data is null");
				throw new SignatureGenerationFault("pkcs7 data is null");
			}
			else
			{
				logger.info("length of the pkcs7 data is " + pkcs7.length);
			}
		} catch (IOException e)
		{
			logger.error("errror while getting pkcs7 bytes from signed data");
			throw new SignatureGenerationFault("IO Exception", e);
		}
		// Parses the subject's string form back into attribute and value pairs so each attribute
		// can be looked up by type.
		X509Name x509Name = new X509Name(certificate.getSubjectDN().getName());
		String emailAddress = null;
		String state = null;
		String location = null;
		String commonName = null;
		String orgUnit = null;
		String org = null;
		String str = null;

		// Each lookup keeps only the first value of its attribute type, or null when the subject
		// lacks it; for example, a subject with two OU entries yields only the first.
		str = (x509Name.getValues(X509Name.E).size() > 0) ? x509Name
				.getValues(X509Name.E).get(0).toString() : null;
		if (str != null)
		{
			emailAddress = str;
		}
		str = (x509Name.getValues(X509Name.ST).size() > 0) ? x509Name
				.getValues(X509Name.ST).get(0).toString() : null;
		if (str != null)
		{
			state = str;
		}
		str = (x509Name.getValues(X509Name.L).size() > 0) ? x509Name
				.getValues(X509Name.L).get(0).toString() : null;
		if (str != null)
		{
			location = str;
		}
		str = (x509Name.getValues(X509Name.CN).size() > 0) ? x509Name
				.getValues(X509Name.CN).get(0).toString() : null;
		if (str != null)
		{
			commonName = str;
		}
		str = (x509Name.getValues(X509Name.OU).size() > 0) ? x509Name
				.getValues(X509Name.OU).get(0).toString() : null;
		if (str != null)
		{
			orgUnit = str;
		}
		str = (x509Name.getValues(X509Name.O).size() > 0) ? x509Name
				.getValues(X509Name.O).get(0).toString() : null;
		if (str != null)
		{
			org = str;
		}

		// Returns the raw DER bytes, not the Base64 form.
		return pkcs7;

	}
}
