/*
 * Builds Swing table models that list the key entries of a KeyStore, plus small helpers for a
 * one-cell message table and classpath icons. The three getTableEntries overloads share one
 * pipeline. Each one enumerates aliases, keeps key entries that carry an X.509 certificate, and
 * builds a row of subject CN, issuer CN, hex serial and expiry date. It then drops entries by
 * validity period, issuer name, key usage and, in the later two overloads, certificate class. Each
 * kept alias is appended to the alias list together with its row, so row i and alias i name the
 * same entry. The table is then padded with blank rows up to six and returned with the aliases in
 * a TableEntriesBean.
 */
package emas.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * Only static methods and no fields, so every call builds a fresh model and callers share no table
 * state.
 */
public class Util {

	/**
	 * One column titled messageTitle and one row holding message, so a plain message can be shown
	 * in a component that expects a TableModel.
	 */
	public static TableModel getMessageDefaultTableModel(String messageTitle, String message) {
		return new DefaultTableModel(new String[][] { { message } }, new String[] { messageTitle });
	}

	public static ImageIcon getImageIcon(String filename, String description) {
		// ClassLoader lookup resolves filename from the classpath root and takes no leading slash,
		// e.g. "emas/sign/icon.png" for a file beside this class.
		URL resource = Util.class.getClassLoader().getResource(filename);
		// A missing resource yields null rather than an exception, so callers must handle a null
		// icon.
		if (resource == null) {
			System.err.println("Util getImage : resource not found:" + filename);
			return null;
		}
		return new ImageIcon(resource, description);
	}

	/**
	 * Returns <code>TableModel</code> for the entries in <tt>keystore</tt>. If
	 * <tt>enableExpiryCheck</tt> is set to true, the alias for which the
	 * certificate has expired is ignored. If <tt>regexFilterIssuerName</tt> is
	 * not <code>null</code>, the <b>issuerCN</b> of alias should match the
	 * value.
	 * 
	 * @param keystore
	 *            the keystore
	 * @param enableExpiryCheck
	 *            the expiry check flag
	 * @param regexFilterIssuerName
	 *            the regex expression for filtering aliases based on issuerName
	 * @throws KeyStoreException
	 */
	public static TableEntriesBean getTableEntries(KeyStore keystore, boolean enableExpiryCheck, String regexFilterIssuerName, String certificateType) throws KeyStoreException {

		List<String> aliasesList = null;
		Enumeration<String> aliases = keystore.aliases();

		// Every cell is reported non-editable, so a JTable showing this model never opens a cell
		// editor.
		DefaultTableModel certEntriesTable = new DefaultTableModel() {
			@Override
			public boolean isCellEditable(int row, int column) {
				// all cells false
				return false;
			}
		};

		List<String> columnNames = new ArrayList<>();
		columnNames.add("Common Name");
		columnNames.add("Issuer Name");
		columnNames.add("Serial No");
		columnNames.add("Expiry Date");

		for (String string : columnNames) {
			certEntriesTable.addColumn(string);
		}

		// The list is created whenever an enumeration exists, so a store with no matching entries
		// returns an empty alias list rather than null.
		if (aliases != null) {
			if (aliasesList == null) {
				aliasesList = new ArrayList<>();
			}
			while (aliases.hasMoreElements()) {
				System.out.println("in side loop...");
				String alias = aliases.nextElement();
				System.out.println("aliases---" + alias);
				System.out.println("is key entry" + alias + "\t" + keystore.isKeyEntry(alias));
				// isKeyEntry is true for private-key and secret-key entries; trusted-certificate
				// entries are skipped here.
				if (keystore.isKeyEntry(alias)) {
					X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);

					// A secret-key entry has no certificate and is passed over at this point.
					if (certificate == null) {
						continue;
					}

					List<String> certificateVector = new ArrayList<>();
					// addin CN of subject in the table
					X500Parser certIdentifier = new X500Parser(certificate.getSubjectX500Principal());
					String subjectCN = certIdentifier.getCN();
					certificateVector.add(subjectCN);

					certIdentifier = new X500Parser(certificate.getIssuerX500Principal());
					String issuerCN = certIdentifier.getCN();
					certificateVector.add(issuerCN);

					// Serial as lowercase hex without leading zeros, e.g. 255 becomes "ff".
					certificateVector.add(certificate.getSerialNumber().toString(16));

					// Day-month-four-digit-year text of notAfter, formatted in the default time
					// zone.
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
					String expiryDate = dateFormat.format(certificate.getNotAfter());
					certificateVector.add(expiryDate);

					// The row is built before filtering; each continue below discards it, so only
					// entries passing every filter reach the table and alias list.
					try {
						if (enableExpiryCheck) {
							// checkValidity throws for an expired or not-yet-valid certificate,
							// sending control to the matching catch, which skips the alias.
							certificate.checkValidity(new Date());
						}

						if (regexFilterIssuerName != null) {
							// String.matches must match the whole issuer CN, so a prefix filter
							// needs a trailing ".*", e.g. "Sub CA.*".
							if (!issuerCN.matches(regexFilterIssuerName)) {
								continue;
							}
						}

						boolean[] keyUsage = null;
						// Key-usage bits follow the X.509 order: ENC keeps keyEncipherment (2) or
						// dataEncipherment (3), and DSC keeps digitalSignature (0) or
						// nonRepudiation (1).
						if ((certificateType != null) && certificateType.equalsIgnoreCase("ENC")) {
							keyUsage = certificate.getKeyUsage();
							if (keyUsage[2] || keyUsage[3]) {
								aliasesList.add(alias);
								certEntriesTable.addRow(certificateVector.toArray());
							} else {
								continue;
							}
						} else if ((certificateType != null) && certificateType.equalsIgnoreCase("DSC")) {
							keyUsage = certificate.getKeyUsage();
							if (keyUsage[0] || keyUsage[1]) {
								aliasesList.add(alias);
								certEntriesTable.addRow(certificateVector.toArray());
							} else {
								continue;
							}
						} else {
							// Any type other than ENC or DSC, including null, keeps the
							// certificate without a key-usage check.
							aliasesList.add(alias);
							certEntriesTable.addRow(certificateVector.toArray());
						}
					} catch (CertificateExpiredException ex) {
						System.out.println("Certificate Expired :: alias is " + alias);
						continue;
					} catch (CertificateNotYetValidException ex) {
						System.out.println("Certificate is not yet valid :: alias is " + alias);
						continue;
					} catch (Exception ex) {
						// Any other failure while filtering, such as a malformed regex, drops only
						// this alias and the scan goes on.
						System.out.println("Error in certificate validation");
						continue;
					}
				}
			}
		}

		TableEntriesBean tableEntries = new TableEntriesBean();

		// pad the table with empty rows up to a minimum visible height
		int rowCount = 0;
		int minVisibleRows = 6;
		// Example: 2 kept rows get 4 blank rows of null cells, for 6 in all, and 8 kept rows get
		// none. Blank rows have no alias, so rows at or beyond the alias list size are empty.
		if ((rowCount = certEntriesTable.getRowCount()) < minVisibleRows) {
			for (int i = rowCount; i < minVisibleRows; i++) {
				certEntriesTable.addRow(new String[certEntriesTable.getColumnCount()]);
			}
		}

		tableEntries.setTableModel(certEntriesTable);
		tableEntries.setAliases(aliasesList);

		return tableEntries;
	}

	/**
	 * Adds certClass, tested against a derived class of "1", "2" or "3". Here the class filter
	 * applies only when certificateType is neither ENC nor DSC.
	 */
	static TableEntriesBean getTableEntries(KeyStore keystore, boolean enableExpiryCheck, String regexFilterIssuerName, String certificateType, String certClass) throws KeyStoreException {

		List<String> aliasesList = null;
		Enumeration<String> aliases = keystore.aliases();

		DefaultTableModel certEntriesTable = new DefaultTableModel() {
			@Override
			public boolean isCellEditable(int row, int column) {
				// all cells false
				return false;
			}
		};

		List<String> columnNames = new ArrayList<>();
		columnNames.add("Common Name");
		columnNames.add("Issuer Name");
		columnNames.add("Serial No");
		columnNames.add("Expiry Date");

		for (String string : columnNames) {
			certEntriesTable.addColumn(string);
		}
		String certificateClass = null;

		if (aliases != null) {
			if (aliasesList == null) {
				aliasesList = new ArrayList<>();
			}
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();

				if (keystore.isKeyEntry(alias)) {
					X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);

					if (certificate == null) {
						continue;
					}

					List<String> certificateVector = new ArrayList<>();
					// addin CN of subject in the table
					X500Parser certIdentifier = new X500Parser(certificate.getSubjectX500Principal());
					String subjectCN = certIdentifier.getCN();
					certificateVector.add(subjectCN);

					certIdentifier = new X500Parser(certificate.getIssuerX500Principal());
					String issuerCN = certIdentifier.getCN();
					certificateVector.add(issuerCN);

					certificateVector.add(certificate.getSerialNumber().toString(16));

					SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
					String expiryDate = dateFormat.format(certificate.getNotAfter());
					certificateVector.add(expiryDate);

					// A policy OID that ends in a digit other than 1 to 3 counts as class 3, as an
					// issuer CN with no class marker does.
					certificateClass = "3";
					// getExtensionValue returns the DER OCTET STRING wrapping the extension, so it
					// is decoded twice: first to unwrap the octets, then to read the SEQUENCE of
					// PolicyInformation.
					byte[] extvalue = certificate.getExtensionValue(X509Extensions.CertificatePolicies.getId());

					if (extvalue != null) {
						try {
							DEROctetString oct = (DEROctetString) new ASN1InputStream(new ByteArrayInputStream(extvalue)).readObject();
							ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject();
							int pos = 0;
							if (seq.size() < pos + 1) {
								System.out.println("NULL AGAIN");
							}

							// the certificate class is the last digit of the first policy OID
							PolicyInformation pol = new PolicyInformation((ASN1Sequence) seq.getObjectAt(pos));
							String id = pol.getPolicyIdentifier().getId();
							System.out.println("id::" + id);
							// Only the last character counts, so an OID ending ".12" also gives
							// class "2".
							String tempChar = id.substring(id.length() - 1, id.length());

							if (tempChar.equals("1")) {
								certificateClass = "1";
							}
							if (tempChar.equals("2")) {
								certificateClass = "2";
							}
							if (tempChar.equals("3")) {
								certificateClass = "3";
							}

						} catch (IOException e) {
							// A decode failure leaves the default class 3 in place.
							e.printStackTrace();
						}
					} else {
						// Fallback when the certificate has no policies extension. "Class III" and
						// "Class II" also contain "Class I", so class 3 is tested first and class
						// 1 last. A name with no class marker defaults to class 3.
						if (issuerCN.contains("Class 3") || issuerCN.contains("Class III")) {
							certificateClass = "3";
						} else if (issuerCN.contains("Class 2") || issuerCN.contains("Class II")) {
							certificateClass = "2";
						} else if (issuerCN.contains("Class 1") || issuerCN.contains("Class I")) {
							certificateClass = "1";
						} else {
							certificateClass = "3";
						}
					}

					try {
						if (enableExpiryCheck) {
							certificate.checkValidity(new Date());
						}

						if (regexFilterIssuerName != null) {
							if (issuerCN.matches(regexFilterIssuerName)) {
								continue;
							}
						}

						boolean[] keyUsage = null;
						// An ENC or DSC certificate that fails its key-usage test simply gets no
						// row, and these two types skip the class filter.
						if ((certificateType != null) && certificateType.equalsIgnoreCase("ENC")) {
							keyUsage = certificate.getKeyUsage();
							if (keyUsage[2] || keyUsage[3]) {
								aliasesList.add(alias);
								certEntriesTable.addRow(certificateVector.toArray());
							}
						} else if ((certificateType != null) && certificateType.equalsIgnoreCase("DSC")) {

							keyUsage = certificate.getKeyUsage();

							if (keyUsage[0] || keyUsage[1]) {
								aliasesList.add(alias);
								certEntriesTable.addRow(certificateVector.toArray());
							}
						} else {
							// "0" turns the class filter off; any other value is used as a regex
							// against the class, e.g. "2" keeps class 2 only and "[12]" keeps
							// classes 1 and 2.
							if (!certClass.equals("0")) {
								// class specified in the client
								// insert only that class
								if (certificateClass.matches(certClass)) {
									aliasesList.add(alias);
									certEntriesTable.addRow(certificateVector.toArray());
								}
							} else {// no class specified display
								// all
								aliasesList.add(alias);
								certEntriesTable.addRow(certificateVector.toArray());
							}
						}
					} catch (CertificateExpiredException ex) {
						System.out.println("Certificate Expired :: alias is " + alias);
						continue;
					} catch (CertificateNotYetValidException ex) {
						System.out.println("Certificate is not yet valid :: alias is " + alias);
						continue;
					} catch (Exception ex) {
						System.out.println("Error in certificate validation");
						continue;
					}
				}
			}
		}

		TableEntriesBean tableEntries = new TableEntriesBean();

		// pad the table with empty rows up to a minimum visible height
		int rowCount = 0;
		int minVisibleRows = 6;
		if ((rowCount = certEntriesTable.getRowCount()) < minVisibleRows) {
			for (int i = rowCount; i < minVisibleRows; i++) {
				certEntriesTable.addRow(new String[certEntriesTable.getColumnCount()]);
			}
		}

		tableEntries.setTableModel(certEntriesTable);
		tableEntries.setAliases(aliasesList);

		return tableEntries;
	}

	/**
	 * certDetails can single out one certificate by serial and issuer CN, and an empty string
	 * selects all. The issuer filter is a literal prefix here. certificateType must be ENC, DSC or
	 * ALL; any other value, including null, lists nothing, and the class filter applies to all
	 * three.
	 */
	public static TableEntriesBean getTableEntries(String certDetails, KeyStore keystore, boolean enableExpiryCheck, String regexFilterIssuerName, String certificateType, String certClass) throws KeyStoreException {

		List<String> aliasesList = null;
		Enumeration<String> aliases = keystore.aliases();

		DefaultTableModel certEntriesTable = new DefaultTableModel() {
			@Override
			public boolean isCellEditable(int row, int column) {
				// all cells false
				return false;
			}
		};

		List<String> columnNames = new ArrayList<>();
		columnNames.add("Common Name");
		columnNames.add("Issuer Name");
		columnNames.add("Serial No");
		columnNames.add("Expiry Date");

		for (String string : columnNames) {
			certEntriesTable.addColumn(string);
		}
		String certificateClass = null;

		if (aliases != null) {
			if (aliasesList == null) {
				aliasesList = new ArrayList<>();
			}
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();

				if (keystore.isKeyEntry(alias)) {
					X509Certificate certificate = (X509Certificate) keystore.getCertificate(alias);
					// a key entry without a certificate, such as a secret key, is not listed
					if (certificate == null) {
						continue;
					}
					boolean status = false;

					X500Parser subjectCertIdentifier = new X500Parser(certificate.getSubjectX500Principal());
					String subjectCN = subjectCertIdentifier.getCN();
					X500Parser issuerCertIdentifier = new X500Parser(certificate.getIssuerX500Principal());
					String issuerCN = issuerCertIdentifier.getCN();
					String serialNum = certificate.getSerialNumber().toString(16);

					String givenSN = "";
					String givenICN = "";

					try {

						// certDetails has the form "serialNumber~issuerCN"
						if (!certDetails.isEmpty()) {
							// Example: "1a2b~Sub CA" gives givenSN "1a2b" and givenICN "Sub CA".
							String[] details = certDetails.split("~");
							givenSN = details[0];
							givenICN = details[1];
						}

						// If either part is empty, no certificate is singled out and every entry
						// passes this step.
						if (!givenSN.isEmpty() && !givenICN.isEmpty()) {
							// Both sides are compared ignoring case after trimming the given
							// values, so "1A2B " matches the hex serial "1a2b".
							if (givenSN.trim().equalsIgnoreCase(serialNum) && givenICN.trim().equalsIgnoreCase(issuerCN)) {
								status = true;
							}
						} else {
							status = true;
						}

						if (certificate == null || !status) {
							continue;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					List<String> certificateVector = new ArrayList<>();
					// addin CN of subject in the table

					certificateVector.add(subjectCN);

					certificateVector.add(issuerCN);

					certificateVector.add(certificate.getSerialNumber().toString(16));

					SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
					String expiryDate = dateFormat.format(certificate.getNotAfter());
					certificateVector.add(expiryDate);

					// A policy OID that ends in a digit other than 1 to 3 counts as class 3, as an
					// issuer CN with no class marker does.
					certificateClass = "3";
					byte[] extvalue = certificate.getExtensionValue(X509Extensions.CertificatePolicies.getId());

					if (extvalue != null) {
						try {
							DEROctetString oct = (DEROctetString) new ASN1InputStream(new ByteArrayInputStream(extvalue)).readObject();
							ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject();
							int pos = 0;
							if (seq.size() < pos + 1) {
								System.out.println("NULL AGAIN");
							}

							// the certificate class is the last digit of the first policy OID
							PolicyInformation pol = new PolicyInformation((ASN1Sequence) seq.getObjectAt(pos));
							String id = pol.getPolicyIdentifier().getId();
							System.out.println("id::" + id);
							String tempChar = id.substring(id.length() - 1, id.length());

							if (tempChar.equals("1")) {
								certificateClass = "1";
							}
							if (tempChar.equals("2")) {
								certificateClass = "2";
							}
							if (tempChar.equals("3")) {
								certificateClass = "3";
							}

						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						// The requested issuer CN from certDetails can also decide the class when
						// the certificate's own issuer CN names none. Class 3 is tested first, as
						// "Class III" and "Class II" also contain "Class I".
						if (issuerCN.contains("Class 3") || issuerCN.contains("Class III") || givenICN.contains("Class 3") || givenICN.contains("Class III")) {
							certificateClass = "3";
						} else if (issuerCN.contains("Class 2") || issuerCN.contains("Class II") || givenICN.contains("Class 2") || givenICN.contains("Class II")) {
							certificateClass = "2";
						} else if (issuerCN.contains("Class 1") || issuerCN.contains("Class I") || givenICN.contains("Class 1") || givenICN.contains("Class I")) {
							certificateClass = "1";
						} else {
							certificateClass = "3";
						}
					}

					try {
						if (enableExpiryCheck) {
							certificate.checkValidity(new Date());
						}

						if (regexFilterIssuerName != null) {
							// startsWith treats regexFilterIssuerName as a plain prefix, not a
							// regex, e.g. "Sub" keeps "Sub CA One".
							if (!issuerCN.startsWith(regexFilterIssuerName)) {
								continue;
							}
						}

						boolean[] keyUsage = null;
						if ((certificateType != null) && certificateType.equalsIgnoreCase("ENC")) {
							keyUsage = certificate.getKeyUsage();
							// getKeyUsage returns null when the certificate has no key-usage
							// extension, and such a certificate is left out of ENC and DSC lists.
							if (keyUsage != null) {
								if (keyUsage[2] || keyUsage[3]) {

									if (!certClass.equals("0")) {
										// class specified in the client
										// insert only that class
										if (certificateClass.matches(certClass)) {
											aliasesList.add(alias);
											certEntriesTable.addRow(certificateVector.toArray());
										}
									} else {// no class specified display
										// all
										aliasesList.add(alias);
										certEntriesTable.addRow(certificateVector.toArray());
									}
								}
							}
						} else if ((certificateType != null) && certificateType.equalsIgnoreCase("DSC")) {

							keyUsage = certificate.getKeyUsage();
							if (keyUsage != null) {

								if (keyUsage[0] || keyUsage[1]) {

									if (!certClass.equals("0")) {
										// class specified in the client
										// insert only that class
										if (certificateClass.matches(certClass)) {
											aliasesList.add(alias);
											certEntriesTable.addRow(certificateVector.toArray());
										}
									} else {
										aliasesList.add(alias);
										certEntriesTable.addRow(certificateVector.toArray());
									}
								}
							}
						} else if ((certificateType != null) && certificateType.equalsIgnoreCase("ALL")) {

							// ALL applies no key-usage test, only the class filter.
							if (!certClass.equals("0")) {
								// class specified in the client
								// insert only that class
								if (certificateClass.matches(certClass)) {
									aliasesList.add(alias);
									certEntriesTable.addRow(certificateVector.toArray());
								}
							} else {// no class specified display
								// all
								aliasesList.add(alias);
								certEntriesTable.addRow(certificateVector.toArray());
							}
						}
					} catch (CertificateExpiredException ex) {
						// Only the two validity exceptions are handled in this overload, and each
						// skips its alias.
						System.out.println("Certificate Expired :: alias is " + alias);
						continue;
					} catch (CertificateNotYetValidException ex) {
						System.out.println("Certificate is not yet valid :: alias is " + alias);
						continue;
					}
				}
			}
		}

		TableEntriesBean tableEntries = new TableEntriesBean();

		// pad the table with empty rows up to a minimum visible height
		int rowCount = 0;
		int minVisibleRows = 6;
		if ((rowCount = certEntriesTable.getRowCount()) < minVisibleRows) {
			for (int i = rowCount; i < minVisibleRows; i++) {
				certEntriesTable.addRow(new String[certEntriesTable.getColumnCount()]);
			}
		}

		// Aliases are added only with real rows, so alias indexes line up with the non-blank rows
		// at the top of the table.
		tableEntries.setTableModel(certEntriesTable);
		tableEntries.setAliases(aliasesList);

		return tableEntries;
	}

}
