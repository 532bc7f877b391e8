/*
 * Contract for a certificate store that is opened from a file with a password, then lists, filters
 * and unlocks its entries.
 */
package emas.sign;

import java.util.List;

import javax.swing.JDialog;

public interface WebsignerKeystore {

	String init(String certStoreFileName, char[] password);

	List<String> getAliasesList();

	KeystoreEntry getKeyStoreEntry(String alias, JDialog parentWindow) throws CancelException;

	TableEntriesBean getTableEntries(boolean enableExpiryCheck, String filterIssuerName, String filterCertificateType);

}
