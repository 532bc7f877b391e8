/*
 * Runs one signing request and exposes its results. open copies its arguments into a
 * WebsignerRequest and presets the final status to "canceled". It then runs
 * WebsignerPrivilegedAction under AccessController.doPrivileged. If that returns a Websigner
 * dialog, open shows the dialog, and the dialog writes into the same WebsignerResponse. Each
 * getter reads that one response object, which is created once per instance and reused by every
 * open call, so the getters belong after open has returned.
 */
package emas;

import emas.sign.Websigner;

import java.security.AccessController;

/**
 * Runs one request of the service: builds the WebsignerRequest, lets WebsignerPrivilegedAction
 * act on it, shows the signing dialog where the action needs one, and reads the answer from the
 * WebsignerResponse.
 */
public class WebsignerApplet {

    /**
     * The same response object goes to the privileged action and, through it, to any dialog; both
     * write into it and the getters read from it.
     */
    WebsignerResponse websignerResponse = new WebsignerResponse(this);

    public void open(String certDetails, String tbs, String tbd, String action,
            String filePath, String signatureType, String encKey, String publicKey, boolean expiryCheck,
            String issuerName, String certType, String certClass, String xmlType) {
        System.out.println("open: " + action);
        WebsignerRequest websignerRequest = new WebsignerRequest(tbs, action, filePath, "", certDetails);
        // Fields that the request constructor does not take are set one by one, before the action
        // runs and can read them.
        websignerRequest.setTbd(tbd);
        websignerRequest.setEncKey(encKey);
        websignerRequest.setPublicKey(publicKey);
        websignerRequest.setEnableExpiryCheck(expiryCheck);
        websignerRequest.setRegexFilterIssuerName(issuerName);
        websignerRequest.setCertificateType(certType);
        websignerRequest.setCertificateClass(certClass);
        websignerRequest.setXmlType(xmlType);
        // stays so unless the dialog completes the action
        websignerResponse.setFinalStatus("canceled");

        // The action's result decides what happens next; any result that is not a Websigner means
        // no dialog is shown, and open returns straight away with whatever status the action left.
        Object result = AccessController.doPrivileged(new WebsignerPrivilegedAction(websignerRequest, websignerResponse));
        if (result instanceof Websigner) {
            // the dialog is modal: this returns when the user is done
            ((Websigner) result).setVisible(true);
        }
    }

    /**
     * Holds "canceled" from the preset above unless the dialog finished the action, which sets
     * "success"; closing or canceling the dialog sets "canceled" again.
     */
    public String getFinalStatus() {
        return websignerResponse.getFinalStatus();
    }

    public String getGeneratedSignature() {
        return websignerResponse.getSignature();
    }

    public String getPublicKey() {
        return websignerResponse.getPublicKey();
    }

    public String getEncPublicKey() {
        return websignerResponse.getEncPublicKey();
    }

    public String getCommonNameOfSigner() {
        return websignerResponse.getCommonName();
    }

    public String getSerialNumber() {
        return websignerResponse.getSerialNumber();
    }

    public String getIssuerCommonName() {
        return websignerResponse.getIssuerCommonName();
    }

    public String getExpiryDate() {
        return websignerResponse.getExpiryDate();
    }

    public String getDscAliasName() {
        return websignerResponse.getDscAliasName();
    }

    public String getEncAliasName() {
        return websignerResponse.getEncAliasName();
    }

    /**
     * The encryption-certificate values are filled only for the "register" and "reregisterenc"
     * actions in Websigner.
     */
    public String getEncCertCommonNameOfSigner() {
        return websignerResponse.getEnccertcommonName();
    }

    public String getEncCertSerialNumber() {
        return websignerResponse.getEnccertserialNumber();
    }

    public String getEncCertIssuerCommonName() {
        return websignerResponse.getEnccertissuerCommonName();
    }

    public String getEncCertExpiryDate() {
        return websignerResponse.getEnccertexpiryDate();
    }

    public String getEncryptedSymKey() {
        return websignerResponse.getEncryptedSymKey();
    }

    public String getDecryptedSymKey() {
        return websignerResponse.getDecryptedSymKey();
    }

    public String getEncryptedFile() {
        return websignerResponse.getEncryptedFileStr();
    }

    /**
     * Filled by Websigner for the "decryptkey" and "decryptmultiplekey" actions, with the
     * decrypted encKey.
     */
    public String getDecryptedData() {
        return websignerResponse.getDecrypteddata();
    }

    /**
     * Filled by Websigner's "signxml" action with the Base64 of the signed document.
     */
    public String getXmlSignature() {
        return websignerResponse.getXmlSignature();
    }
}
