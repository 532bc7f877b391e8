/*
 * Modal dialog that lets the user pick a certificate and then performs the request's action with
 * it. The constructor builds the UI and lists certificates right away. On Windows it lists the
 * Windows store; elsewhere it asks for a PIN and lists the USB token through MACStore. The PFX
 * button can later replace either store with a P12Store. On Sign, the selected row is mapped to an
 * alias through tableEntries, and the key entry is taken from p12Store, windowsStore or macStore
 * in that order. act then dispatches on the action and fills the response, and the status becomes
 * "success" before the dialog closes. The overridden dispose always logs the token out.
 */
package emas.sign;

import emas.WebsignerRequest;
import emas.WebsignerResponse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AuthProvider;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Collections;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;

/**
 * The signing dialog. It lists the certificates of the Windows store (on Windows) or of the USB
 * token, or of a PFX file the user loads; the key of the chosen certificate then does the work
 * that the request's action asks for, and the result goes into the response.
 */
public class Websigner extends JDialog implements ActionListener {

    WebsignerRequest websignerRequest;
    WebsignerResponse websignerResponse;
    /**
     * Filters passed to every certificate listing; the constructor replaces an empty value with
     * "ALL" or "0".
     */
    String certType;
    String certClass;

    /**
     * Only one store is used for signing: sign checks p12Store first, then windowsStore, and falls
     * back to macStore. loadStore and loadPfx null out the others when they fail or are replaced.
     */
    MACStore macStore = null;
    WindowsStore windowsStore = null;
    P12Store p12Store = null;
    /**
     * Rows and aliases of the current listing; it stays null when no listing succeeded, and sign
     * then refuses to go on.
     */
    TableEntriesBean tableEntries = null;

    JTable certificateTable = new JTable();
    JButton signButton = new JButton("Sign");
    JButton pfxButton = new JButton("Load PFX");
    JButton cancelButton = new JButton("Cancel");

    public Websigner(WebsignerRequest websignerRequest, WebsignerResponse websignerResponse) {
        // A null owner and modal true make setVisible block its caller until dispose runs.
        super((Frame) null, "Websigner", true);
        this.websignerRequest = websignerRequest;
        this.websignerResponse = websignerResponse;
        // a request without certificate type or class lists every certificate
        certType = isEmpty(websignerRequest.getCertificateType()) ? "ALL" : websignerRequest.getCertificateType();
        certClass = isEmpty(websignerRequest.getCertificateClass()) ? "0" : websignerRequest.getCertificateClass();

        // The request's tbd text is shown read-only above the certificate table.
        JTextArea tbdArea = new JTextArea(websignerRequest.getTbd(), 3, 40);
        tbdArea.setEditable(false);
        tbdArea.setLineWrap(true);
        // Single selection, because sign reads exactly one row through getSelectedRow.
        certificateTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel buttons = new JPanel();
        buttons.add(signButton);
        buttons.add(pfxButton);
        buttons.add(cancelButton);
        // All three buttons share this listener; actionPerformed tells them apart by event source.
        signButton.addActionListener(this);
        pfxButton.addActionListener(this);
        cancelButton.addActionListener(this);
        getContentPane().add(new JScrollPane(tbdArea), BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(certificateTable), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // Closing from the title bar calls the overridden dispose, so the token is logged out on
        // that path too.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                // A title-bar close marks the request canceled; a successful sign calls dispose
                // directly, so its "success" is not overwritten here.
                websignerResponse.setFinalStatus("canceled");
            }
        });
        // Set before pack so that pack sizes the dialog to 600x350.
        setPreferredSize(new Dimension(600, 350));
        pack();
        setLocationRelativeTo(null);

        // Listing happens in the constructor, so a token PIN prompt appears before the dialog
        // itself is shown.
        loadStore();
    }

    /**
     * Every way of closing (Cancel, success, title bar) ends here, so the token never stays logged
     * in after the dialog.
     */
    public void dispose() {
        logoutToken();
        super.dispose();
    }

    /**
     * Logs the token out and drops it: while it is logged in, the token opens for any PIN.
     */
    private void logoutToken() {
        // macStore is non-null only while a token listing succeeded; the failure paths in
        // loadStore null it.
        if (macStore != null) {
            try {
                ((AuthProvider) macStore.getLoadedKeyStore().getProvider()).logout();
            } catch (LoginException ex) {
                ex.printStackTrace();
            }
        }
        // Cleared so that a later call, such as dispose after loadPfx, does not log out twice and
        // sign no longer picks the token.
        macStore = null;
    }

    private static boolean isEmpty(String value) {
        // Whitespace-only counts as empty, so "  " as a certificate type becomes "ALL".
        return value == null || value.trim().isEmpty();
    }

    /**
     * Lists the Windows store on Windows, elsewhere the USB token after asking its PIN.
     */
    private void loadStore() {
        String certDetails = websignerRequest.getCertificateDetails();
        boolean expiryCheck = websignerRequest.isEnableExpiryCheck();
        String issuerName = websignerRequest.getRegexFilterIssuerName();
        // A name such as "Windows 10" takes the Windows store; any other system, for example
        // "Linux", uses the USB token.
        if (System.getProperty("os.name").startsWith("Windows")) {
            windowsStore = new WindowsStore();
            if ("success".equals(windowsStore.init())) {
                showEntries(windowsStore.getTableEntries(certDetails, expiryCheck, issuerName, certType, certClass));
            } else {
                // On failure no listing is shown, so tableEntries stays null and sign only warns.
                windowsStore = null;
                certificateTable.setModel(Util.getMessageDefaultTableModel("Windows store", "The Windows certificate store could not be opened"));
            }
            return;
        }
        try {
            macStore = new MACStore();
            // A canceled PIN prompt raises CancelException, handled below with its own message.
            String status = macStore.init(P12Store.askPassword(this, "Enter token PIN"));
            System.out.println("token status: " + status);
            if ("success".equals(status)) {
                showEntries(macStore.getTableEntries(certDetails, expiryCheck, issuerName, certType, certClass));
                return;
            }
            macStore = null;
            // "load failed" is reported as a wrong PIN; any other non-success status is reported
            // as no token found.
            if ("load failed".equals(status)) {
                certificateTable.setModel(Util.getMessageDefaultTableModel("USB token", "Wrong PIN"));
            } else {
                certificateTable.setModel(Util.getMessageDefaultTableModel("USB token", "No USB token found"));
            }
        } catch (CancelException ex) {
            macStore = null;
            certificateTable.setModel(Util.getMessageDefaultTableModel("USB token", "PIN not given"));
        }
    }

    /**
     * A null listing still resets tableEntries, so any rows left in the table can no longer be
     * signed with.
     */
    private void showEntries(TableEntriesBean entries) {
        tableEntries = entries;
        if (entries != null) {
            certificateTable.setModel(entries.getTableModel());
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            websignerResponse.setFinalStatus("canceled");
            dispose();
        } else if (e.getSource() == pfxButton) {
            loadPfx();
        } else if (e.getSource() == signButton) {
            sign();
        }
    }

    /**
     * A canceled file chooser, a canceled password or a PFX that fails to open all leave the
     * current store and table untouched.
     */
    private void loadPfx() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            P12Store store = new P12Store();
            char[] password = P12Store.askPassword(this, "PFX file password");
            if (!"success".equals(store.init(chooser.getSelectedFile().getAbsolutePath(), password))) {
                JOptionPane.showMessageDialog(this, "The PFX file could not be opened", "Websigner", JOptionPane.ERROR_MESSAGE);
                return;
            }
            p12Store = store;
            // Once the PFX has opened, the token is logged out and the Windows store is dropped,
            // so only the PFX remains for signing.
            logoutToken();
            windowsStore = null;
            // Unlike the other listings, this one gets no certDetails filter.
            showEntries(p12Store.getTableEntries(websignerRequest.isEnableExpiryCheck(), websignerRequest.getRegexFilterIssuerName(), certType, certClass));
        } catch (CancelException ex) {
            System.out.println("PFX password canceled");
        }
    }

    private void sign() {
        // Returns -1 when nothing is selected, which the check below rejects.
        int row = certificateTable.getSelectedRow();
        List<String> aliases = tableEntries == null ? null : tableEntries.getAliases();
        // rows past the aliases are blank padding
        if (row < 0 || aliases == null || row >= aliases.size()) {
            JOptionPane.showMessageDialog(this, "Please select a certificate", "Websigner", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Row indexes match the alias list because TableEntriesBean keeps both in the same order.
        String alias = aliases.get(row);
        try {
            KeystoreEntry entry;
            if (p12Store != null) {
                // The PFX store gets the dialog so that it can prompt for a key password;
                // canceling it keeps the dialog open.
                entry = p12Store.getKeyStoreEntry(alias, this);
            } else if (windowsStore != null) {
                entry = windowsStore.getKeyStoreEntry(alias);
            } else {
                entry = macStore.getKeyStoreEntry(alias);
            }
            act(alias, entry);
            // Reached only if act throws nothing; on any exception the status stays "canceled" and
            // the user can choose again.
            websignerResponse.setFinalStatus("success");
            dispose();
        } catch (CancelException ex) {
            System.out.println("key password canceled");
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "Signing failed: " + ex, "Websigner", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Does the request's action with the chosen certificate and key.
     */
    private void act(String alias, KeystoreEntry entry) throws Exception {
        // Actions are matched case-insensitively. "reregisterenc" and "signxml" return early
        // without a PKCS7 signature. The decrypt actions first decrypt encKey and then also sign.
        // Every other action, "register" included, signs tbs.
        String action = websignerRequest.getAction();
        X509Certificate certificate = entry.getCertificate();
        if (action.equalsIgnoreCase("reregisterenc")) {
            setEncCertificate(alias, certificate);
            return;
        }
        if (action.equalsIgnoreCase("signxml")) {
            signXml(entry);
            return;
        }
        if (action.equalsIgnoreCase("decryptkey") || action.equalsIgnoreCase("decryptmultiplekey")) {
            // Decryption uses the entry's provider, because a token key works only through the
            // token's provider.
            websignerResponse.setDecrypteddata(new Asymmetric().decrypt(entry.getPrivateKey(), entry.getProvider(), websignerRequest.getEncKey()));
        }
        String signature = new PKCS7Generator(alias, websignerRequest.getTbs(), entry, true).generator();
        // A null signature counts as failure, so sign shows the error and leaves the status at
        // "canceled".
        if (signature == null) {
            throw new Exception("no signature generated");
        }
        String commonName = new X500Parser(certificate.getSubjectX500Principal()).getCN();
        websignerResponse.setSignature(signature);
        websignerResponse.setPublicKey(Base64.encodeBase64String(certificate.getEncoded()));
        websignerResponse.setCommonName(commonName);
        // The serial number is given in hex, e.g. serial 4096 becomes "1000".
        websignerResponse.setSerialNumber(certificate.getSerialNumber().toString(16));
        websignerResponse.setIssuerCommonName(new X500Parser(certificate.getIssuerX500Principal()).getCN());
        // Formatted in the default locale's date-time style.
        websignerResponse.setExpiryDate(DateFormat.getDateTimeInstance().format(certificate.getNotAfter()));
        websignerResponse.setDscAliasName(alias);
        // The signature text is written to the file only when a path was given, as bytes of the
        // platform's default charset.
        if (!isEmpty(websignerRequest.getFilePath())) {
            Files.write(Paths.get(websignerRequest.getFilePath()), signature.getBytes());
        }
        if (action.equalsIgnoreCase("register")) {
            // the encryption certificate of the same holder, in the same store
            TableEntriesBean encEntries = Util.getTableEntries("", entry.getKeyStore(), websignerRequest.isEnableExpiryCheck(), websignerRequest.getRegexFilterIssuerName(), "ENC", "0");
            // The first encryption alias whose subject CN equals the signer's CN wins; if none
            // matches, the encryption fields of the response are left as they were.
            for (String encAlias : encEntries.getAliases()) {
                X509Certificate encCertificate = (X509Certificate) entry.getKeyStore().getCertificate(encAlias);
                if (new X500Parser(encCertificate.getSubjectX500Principal()).getCN().equals(commonName)) {
                    setEncCertificate(encAlias, encCertificate);
                    break;
                }
            }
        }
    }

    /**
     * Fills the encryption-certificate half of the response; "reregisterenc" uses it alone,
     * without a signature.
     */
    private void setEncCertificate(String alias, X509Certificate certificate) throws Exception {
        websignerResponse.setEncPublicKey(Base64.encodeBase64String(certificate.getEncoded()));
        websignerResponse.setEncAliasName(alias);
        websignerResponse.setEnccertcommonName(new X500Parser(certificate.getSubjectX500Principal()).getCN());
        websignerResponse.setEnccertserialNumber(certificate.getSerialNumber().toString(16));
        websignerResponse.setEnccertissuerCommonName(new X500Parser(certificate.getIssuerX500Principal()).getCN());
        websignerResponse.setEnccertexpiryDate(DateFormat.getDateTimeInstance().format(certificate.getNotAfter()));
    }

    /**
     * Signs the request's XML (Base64 of the fetched document for "xmlurl", else the file that
     * tbs names) with an enveloped signature, writes it to the file path and answers its Base64.
     */
    private void signXml(KeystoreEntry entry) throws Exception {
        byte[] xml;
        // With xmlType "xmlurl", tbs holds the XML itself in Base64; otherwise tbs is a path to
        // the XML file.
        if ("xmlurl".equalsIgnoreCase(websignerRequest.getXmlType())) {
            xml = Base64.decodeBase64(websignerRequest.getTbs());
        } else {
            xml = Files.readAllBytes(Paths.get(websignerRequest.getTbs()));
        }
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // The XML signature API works on namespace-aware DOM nodes, so the parser must keep
        // namespaces.
        builderFactory.setNamespaceAware(true);
        Document document = builderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        // URI "" covers the whole document, and the enveloped transform leaves the signature
        // element itself out of the digest.
        Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        // KeyInfo carries the signer's certificate so that a verifier can find the key.
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
                keyInfoFactory.newX509Data(Collections.singletonList(entry.getCertificate()))));
        // The Signature element is appended as the last child of the root element.
        DOMSignContext signContext = new DOMSignContext(entry.getPrivateKey(), document.getDocumentElement());
        if (entry.getProvider() != null) {
            // a token's key signs only through the token's provider
            signContext.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", entry.getProvider());
        }
        factory.newXMLSignature(signedInfo, keyInfo).sign(signContext);

        ByteArrayOutputStream signedXml = new ByteArrayOutputStream();
        // An identity transform serializes the signed DOM to bytes.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(signedXml));
        // The same bytes go both to the request's file path and, as Base64, to the response.
        Files.write(Paths.get(websignerRequest.getFilePath()), signedXml.toByteArray());
        websignerResponse.setXmlSignature(Base64.encodeBase64String(signedXml.toByteArray()));
    }
}
