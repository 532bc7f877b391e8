/*
 * Turns a request's Properties into arguments for one WebsignerApplet.open call, or one
 * EVault.performCipher call, then reads the result getters and formats them as key=value text
 * separated by newlines. Each perform method creates a fresh WebsignerApplet, so no signer state
 * carries from one call to the next. Every method writes the shared response field before
 * returning it, and that value stays in the field until the next call overwrites it. Within a
 * method the order is fixed: open runs first, and only then are getFinalStatus and the result
 * getters read. Every property a method reads must be present, since trim on the null that
 * getProperty returns for a missing key throws NullPointerException.
 */
package org.dalvetix;

import emas.WebsignerApplet;

import emsigner_evault.EVault;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HandleRequest {

	/**
	 * Holds the last reply text built by any perform method; each call overwrites it and also
	 * returns it.
	 */
	String response = "";
	
	/**
	 * Signs with the certificate named by alias and passes all thirteen open arguments by
	 * position. Empty strings fill the encryption-key, public-key and XML-type slots. A final
	 * status of canceled, in any letter case, yields a fixed message; any other status yields six
	 * key=value lines from the applet's getters.
	 */
	public String performSign(Properties details) {
		System.out.println("inside sign method");
			
		WebsignerApplet websign = new WebsignerApplet();
		System.out.println("object created");
		
		String certDetails = details.getProperty("alias").trim();		//  For Signing =>  Cert details
		String tbs = details.getProperty("tbs").trim();					//	For Signing =>  Data to be signed
		String tbd = details.getProperty("tbd").trim();					//	For Signing =>  To be displayed in Dialog
		String action = details.getProperty("action").trim();			//	action
		String filePath = details.getProperty("filepath").trim();		//  For Signing =>  output -> signed file path
		String signatureType = details.getProperty("signaturemode").trim();		//	For signing =>  signature mode
		// parseBoolean yields true only for the text true in any letter case; any other value,
		// such as yes or 1, gives false.
		boolean expirycheck = Boolean.parseBoolean(details.getProperty("expirycheck").trim()); //	Expiry check 
		String issuername = details.getProperty("issuername").trim();
		String certType = details.getProperty("certtype").trim();
		String certClass = details.getProperty("certclass").trim();
		System.out.println("calling open--");
		// The getters below read what this open call left in the same applet object, so they must
		// run after it.
		websign.open(certDetails, tbs, tbd, action,
				filePath, signatureType, "", "", expirycheck,
				issuername, certType, certClass, "");
		
		String finalStatus = websign.getFinalStatus();
		System.out.println("finalStatus: "+finalStatus);
		// The match ignores case, so CANCELED also counts; a null status would throw here.
		if(finalStatus.equalsIgnoreCase("canceled")){
			response = "signing canceled";
		}else{
			// Key names, including serailnumber and Issuercommonname, are written exactly as
			// spelled here, and readers of this text must match them. The lines are joined by a
			// newline, with none after the last.
			response = "signature="+websign.getGeneratedSignature()+"\n"
					+ "publickey="+websign.getPublicKey()+"\n"
					+ "commonname="+websign.getCommonNameOfSigner()+"\n"
					+ "serailnumber="+websign.getSerialNumber()+"\n"
					+ "Issuercommonname="+websign.getIssuerCommonName()+"\n"
					+ "expirydate="+websign.getExpiryDate();
		}
		return response;
	
	
	}
	
	/**
	 * Follows the same flow as performSign but without an alias or output path: empty strings go
	 * to the first and fifth open slots. The success text adds an encpublickey line after
	 * publickey, giving seven lines in all.
	 */
	public String performRegister(Properties details){
		System.out.println("inside sign method");
		
		WebsignerApplet websign = new WebsignerApplet();
		System.out.println("object created");
		
		String tbs = details.getProperty("tbs").trim();					//	For Signing =>  Data to be signed
		String tbd = details.getProperty("tbd").trim();					//	For Signing =>  To be displayed in Dialog
		String action = details.getProperty("action").trim();			//	action
		String signatureType = details.getProperty("signaturemode").trim();		//	For signing =>  signature mode
		boolean expirycheck = Boolean.parseBoolean(details.getProperty("expirycheck").trim()); //	Expiry check 
		String issuername = details.getProperty("issuername").trim();
		String certType = details.getProperty("certtype").trim();
		String certClass = details.getProperty("certclass").trim();
		System.out.println("calling open--");
		websign.open("", tbs, tbd, action,
				"", signatureType, "", "", expirycheck,
				issuername, certType, certClass, "");
		
		String finalStatus = websign.getFinalStatus();
		System.out.println("finalStatus: "+finalStatus);
		if(finalStatus.equalsIgnoreCase("canceled")){
			response = "signing canceled";
		}else{
			response = "signature="+websign.getGeneratedSignature()+"\n"
					+ "publickey="+websign.getPublicKey()+"\n"
					+ "encpublickey="+websign.getEncPublicKey()+"\n"
					+ "commonname="+websign.getCommonNameOfSigner()+"\n"
					+ "serailnumber="+websign.getSerialNumber()+"\n"
					+ "Issuercommonname="+websign.getIssuerCommonName()+"\n"
					+ "expirydate="+websign.getExpiryDate();
		}
		return response;
		
	}
	
	/**
	 * Makes the same open call as performRegister. Only the success text differs: it reports the
	 * signing alias as AliasName instead of encpublickey.
	 */
	public String performReRegisterSig(Properties details){
		System.out.println("inside sign method");
		
		WebsignerApplet websign = new WebsignerApplet();
		System.out.println("object created");
		
		String tbs = details.getProperty("tbs").trim();					//	For Signing =>  Data to be signed
		String tbd = details.getProperty("tbd").trim();					//	For Signing =>  To be displayed in Dialog
		String action = details.getProperty("action").trim();			//	action
		String signatureType = details.getProperty("signaturemode").trim();		//	For signing =>  signature mode
		boolean expirycheck = Boolean.parseBoolean(details.getProperty("expirycheck").trim()); //	Expiry check 
		String issuername = details.getProperty("issuername").trim();
		String certType = details.getProperty("certtype").trim();
		String certClass = details.getProperty("certclass").trim();
		System.out.println("calling open--");
		websign.open("", tbs, tbd, action,
				"", signatureType, "", "", expirycheck,
				issuername, certType, certClass, "");
		
		String finalStatus = websign.getFinalStatus();
		System.out.println("finalStatus: "+finalStatus);
		if(finalStatus.equalsIgnoreCase("canceled")){
			response = "signing canceled";
		}else{
			response = "signature="+websign.getGeneratedSignature()+"\n"
					+ "publickey="+websign.getPublicKey()+"\n"
					+ "AliasName="+websign.getDscAliasName()+"\n"
					+ "commonname="+websign.getCommonNameOfSigner()+"\n"
					+ "serailnumber="+websign.getSerialNumber()+"\n"
					+ "Issuercommonname="+websign.getIssuerCommonName()+"\n"
					+ "expirydate="+websign.getExpiryDate();
		}
		return response;
		
	}
	
	/**
	 * Makes the same open call again, but builds the success text from the encryption-certificate
	 * getters. Both the signature line and the encpublickey line carry getEncPublicKey's value.
	 */
	public String performReRegisterEnc(Properties details){
		System.out.println("inside sign method");
		
		WebsignerApplet websign = new WebsignerApplet();
		System.out.println("object created");
		
		String tbs = details.getProperty("tbs").trim();					//	For Signing =>  Data to be signed
		String tbd = details.getProperty("tbd").trim();					//	For Signing =>  To be displayed in Dialog
		String action = details.getProperty("action").trim();			//	action
		String signatureType = details.getProperty("signaturemode").trim();		//	For signing =>  signature mode
		boolean expirycheck = Boolean.parseBoolean(details.getProperty("expirycheck").trim()); //	Expiry check 
		String issuername = details.getProperty("issuername").trim();
		String certType = details.getProperty("certtype").trim();
		String certClass = details.getProperty("certclass").trim();
		System.out.println("calling open--");
		websign.open("", tbs, tbd, action,
				"", signatureType, "", "", expirycheck,
				issuername, certType, certClass, "");
		
		String finalStatus = websign.getFinalStatus();
		System.out.println("finalStatus: "+finalStatus);
		if(finalStatus.equalsIgnoreCase("canceled")){
			response = "signing canceled";
		}else{
			response = "signature="+websign.getEncPublicKey()+"\n"
					+ "encpublickey="+websign.getEncPublicKey()+"\n"
					+ "AliasName="+websign.getEncAliasName()+"\n"
					+ "commonname="+websign.getEncCertCommonNameOfSigner()+"\n"
					+ "serailnumber="+websign.getEncCertSerialNumber()+"\n"
					+ "Issuercommonname="+websign.getEncCertIssuerCommonName()+"\n"
					+ "expirydate="+websign.getEncCertExpiryDate();
		}
		return response;
		
	}
	
	/**
	 * Passes the encryptionkey property in the seventh open slot, with empty strings and false
	 * everywhere else. It returns getEncryptedSymKey's value after a leading newline. No final
	 * status is read, so the reply always has the encData form.
	 */
	public String performEncdata(Properties details){
		System.out.println("inside sign method");
		
				WebsignerApplet websign = new WebsignerApplet();
				System.out.println("object created");
				String tbs = details.getProperty("tbs").trim();
				String action = details.getProperty("action").trim();			//	action
				String encryptedKey = details.getProperty("encryptionkey").trim();
				
				System.out.println("calling open--");
				websign.open("", tbs, "", action,
						"", "", encryptedKey, "", false,
						"", "", "", "");
		
				response = "\nencData="+websign.getEncryptedSymKey();
				
		return response;
		
	}
	
	/**
	 * Makes the same open call as performEncdata, built from the same three properties. Only the
	 * getter differs, so which operation runs depends on the action value passed through.
	 */
	public String performDecdata(Properties details){
		System.out.println("inside sign method");
		
				WebsignerApplet websign = new WebsignerApplet();
				System.out.println("object created");
				String tbs = details.getProperty("tbs").trim();
				String action = details.getProperty("action").trim();			//	action
				String encryptedKey = details.getProperty("encryptionkey").trim();
				
				System.out.println("calling open--");
				websign.open("", tbs, "", action,
						"", "", encryptedKey, "", false,
						"", "", "", "");
		
				response = "\ndecKeys="+websign.getDecryptedSymKey();
				
		return response;
		
	}
	
	/**
	 * Puts the publickey property into the eighth open slot, which the other methods leave empty,
	 * and returns getEncryptedFile's value. The key is written as encData followed by a space
	 * before the equals sign.
	 */
	public String performEncryptkey(Properties details){
		System.out.println("inside sign method");
		
				WebsignerApplet websign = new WebsignerApplet();
				System.out.println("object created");
				String tbs = details.getProperty("tbs").trim();					//	Data to be encrypted
				String action = details.getProperty("action").trim();			//	action
				String certPbKey = details.getProperty("publickey").trim();		//	certificate public key
				
				System.out.println("calling open--");
				websign.open("", tbs, "", action,
						"", "", "", certPbKey, false,
						"", "", "", "");
		
				response = "encData =" +websign.getEncryptedFile();
				
		return response;
		
	}
	
	
	/**
	 * Reads the encrypted input from encdata rather than encryptionkey and places it in the
	 * seventh slot. It fixes the certificate type to ENC and the class to 0. The reply has two
	 * lines, signature and decrypteData, each with a space before the equals sign.
	 */
	public String performDecryptkey(Properties details){
		System.out.println("inside sign method");
		
				WebsignerApplet websign = new WebsignerApplet();
				System.out.println("object created");
				String tbs = details.getProperty("tbs").trim();					//	For Signing =>  Data to be signed
				String tbd = details.getProperty("tbd").trim();
				String action = details.getProperty("action").trim();			//	action
				String encryptedKey = details.getProperty("encdata").trim();	//	encrypted data
				boolean expirycheck = Boolean.parseBoolean(details.getProperty("expirycheck").trim()); //	Expiry check 
				
				System.out.println("calling open--");
				websign.open("", tbs, tbd, action,
						"", "", encryptedKey, "", expirycheck,
						"", "ENC", "0", "");
		
				response = "signature ="+websign.getGeneratedSignature()+
						"\ndecrypteData ="+websign.getDecryptedData();
				
		return response;
		
	}
	
	/**
	 * Works like performDecryptkey, except that the certdetails property fills the first open
	 * slot, the one performSign fills from alias.
	 */
	public String performDecryptMultikey(Properties details){
		System.out.println("inside sign method");
		
				WebsignerApplet websign = new WebsignerApplet();
				System.out.println("object created");
				String certdetails = details.getProperty("certdetails").trim(); //  For Signing =>  Cert Details
				
				String tbs = details.getProperty("tbs").trim();					//	For Signing =>  Data to be signed
				String tbd = details.getProperty("tbd").trim();
				String action = details.getProperty("action").trim();			//	action
				String encryptedKey = details.getProperty("encdata").trim();	//	encrypted data
				boolean expirycheck = Boolean.parseBoolean(details.getProperty("expirycheck").trim()); //	Expiry check 
				
				System.out.println("calling open--");
				websign.open(certdetails, tbs, tbd, action,
						"", "", encryptedKey, "", expirycheck,
						"", "ENC", "0", "");
		
				response = "signature ="+websign.getGeneratedSignature()+
						"\ndecrypteData ="+websign.getDecryptedData();
				
		return response;
		
	}
	
	/**
	 * Reads input and output paths from xmlinput and xmloutput, fixes the display text as XML
	 * Signing, and passes xmltype in the last open slot. When the status is not canceled, the
	 * reply is a single signature line from getXmlSignature.
	 */
	public String performXmlSign(Properties details) {
		System.out.println("inside xml sign method");
		
		WebsignerApplet websign = new WebsignerApplet();
		System.out.println("object created");
		
		String tbs = details.getProperty("xmlinput").trim();			//  For Signing =>  	xml File
		String action = details.getProperty("action").trim();			//	action
		String filePath = details.getProperty("xmloutput").trim();		//  For Signing =>  output -> signed file path 
		boolean expirycheck = Boolean.parseBoolean(details.getProperty("expirycheck").trim()); //	Expiry check 
		String issuername = details.getProperty("issuername").trim();
		String certType = details.getProperty("certtype").trim();
		String certClass = details.getProperty("certclass").trim();
		String xmlType = details.getProperty("xmltype").trim();
		System.out.println("calling open--");
		websign.open("", tbs, "XML Signing", action,
				filePath, "", "", "", expirycheck,
				issuername, certType, certClass, xmlType);
		
		String finalStatus = websign.getFinalStatus();
		System.out.println("finalStatus: "+finalStatus);
		if(finalStatus.equalsIgnoreCase("canceled")){
			response = "signing canceled";
		}else{
			
			
			response = "signature="+websign.getXmlSignature();
		}
		return response;
	
	
	}
	
	 /**
	  * Uses EVault instead of the applet. The action, cer.path, isfolder and cer.type values go to
	  * performCipher after an empty first argument, with the path placed before isfolder. The
	  * reply is whatever getStatus returns, without key=value formatting.
	  */
	 public String performCipher(Properties details)
		{
			EVault evault = new EVault();
			String action = details.getProperty("action").trim();
			String isfolder = details.getProperty("isfolder").trim();
			String dscpath = details.getProperty("cer.path").trim();
			String certtype= details.getProperty("cer.type").trim();
			
			evault.performCipher("",action, dscpath, isfolder, certtype);
			response=evault.getStatus();
			System.out.println("---> "+evault.getStatus());
			return response;
		}
	
	/**
	 * Loads a properties file from a fixed local path and runs performSign on it. Any IOException
	 * from opening or loading the file propagates out of main.
	 */
	public static void main(String[] args) throws IOException {
		HandleRequest handleRequest = new HandleRequest();
		String request = "C:\\Users\\sampleuser\\Desktop\\project\\em.property.txt";
		Properties property = new Properties();
		InputStream is = new FileInputStream(request);
		property.load(is);
		String response = handleRequest.performSign( property);
		System.out.println("response-->"+response);
	}
}
