/*
 * Parses a text request in Java properties format, picks an operation from its emsigneraction
 * value and forwards the whole property set to the matching HandleRequest method, returning that
 * method's reply text. One HandleRequest is created per parser and reused for every request. The
 * parser also holds an AES/CBC decryption helper driven by built-in key material, which main runs
 * on a sample input.
 */
package org.dalvetix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.util.Base64;

public class emsignerParser {

	/**
	 * Shared by every request this parser handles; each call overwrites its response field.
	 */
	HandleRequest handleRequest = new HandleRequest();
	
	/**
	 * Returns an error string for null or empty input, an empty string when emsigneraction is
	 * missing or matches no branch, and otherwise the handler's reply. For example,
	 * emsigneraction=SIGN together with alias, tbs and the other signing keys routes to
	 * performSign, because matching ignores case.
	 */
	public String ParseRequest(String request){
		if(request == null || request.isEmpty()){
			return "error - request is null";
		}
		
		
		String response = "";
		try {
			System.out.println("inside parse method");
			
			Properties property = new Properties();
			// getBytes uses the platform charset while Properties.load reads bytes as ISO 8859-1,
			// so non-ASCII values can change unless they are written as unicode escapes.
			InputStream is = new ByteArrayInputStream(request.getBytes());
			property.load(is);

			// A missing key defaults to empty, which matches no branch below, so response stays
			// empty.
			String action = property.getProperty("emsigneraction", "");
			
			
			if(action.equalsIgnoreCase("sign")){//perform signing
				response = performSign(property);
			}else if(action.equalsIgnoreCase("register")){
				response = performRegister(property);
			}else if(action.equalsIgnoreCase("reregistersig")){
				response = performReRegisterSig(property);
			} else if(action.equalsIgnoreCase("reregisterenc")){
				response = performReRegisterEnc(property);
			} else if(action.equalsIgnoreCase("encdata")){
				response = performEncrypt(property);
			}else if(action.equalsIgnoreCase("decdata")){
				response = performDecrypt(property);
			}else if(action.equalsIgnoreCase("encryptkey")){//encrypt key return enc data
				response = performAsymmEncrypt(property);
			}else if(action.equalsIgnoreCase("decryptkey")){//decrypt key from encrypted data
				response = performAsymmDecrypt(property);
			}else if(action.equalsIgnoreCase("decryptmultiplekey")){//Multidecrypt key from encrypted data
				response = performAsymmMultiDecrypt(property);
			}else if(action.equalsIgnoreCase("signxml")){//xml sign
				response = performXmlSign(property);
			}else if(action.equalsIgnoreCase("fileEnc")){
				response = performFileEnc(property);
			}
			
		} catch (IOException ex) {
			// A load failure is only printed; the method then returns the empty response.
			ex.printStackTrace();
		}
		
		return response;
	}

	// Decrypts Base64 AES/CBC data with the built-in key and IV; returns null on failure
	public byte[] decryptData(String encryptedData){
		
		// Any failure, from bad Base64 to a padding error, lands in the catch below, and the
		// method returns null, so callers must check for null.
		try{
		
			byte[] encBytes = Base64.decode(encryptedData);
			byte[] key = Base64.decode("BASE64_AES_KEY_PLACEHOLDER");
			byte[] iv = Base64.decode("BASE64_AES_IV_PLACEHOLDER");
			
		    // AES accepts only 16, 24 or 32 byte keys, and CBC needs a 16 byte IV; other lengths
		    // make init throw, and that is caught below.
		    SecretKeySpec secret = new SecretKeySpec( key, "AES");
		    
		    AlgorithmParameterSpec ivSpec = new IvParameterSpec( iv );
		    
		    // PKCS5 padding requires a ciphertext length that is a multiple of 16 bytes; doFinal
		    // throws otherwise, or when the final block's padding does not verify.
		    Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
		    cipher.init( Cipher.DECRYPT_MODE, secret, ivSpec );
		    byte[] result = cipher.doFinal(encBytes);
		    
		    return result;
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return null;
		
	}
	
	/**
	 * The public pass-throughs keep the HandleRequest method names, while the private ones below
	 * rename them; for example, performEncrypt calls performEncdata.
	 */
	public String performSign(Properties details) {
		return handleRequest.performSign(details);
	}
	
	public String performRegister(Properties details){
		return handleRequest.performRegister(details);
	}
	
	public String performReRegisterSig(Properties details){
		return handleRequest.performReRegisterSig(details);
	}
	
	public String performReRegisterEnc(Properties details){
		return handleRequest.performReRegisterEnc(details);
	}
	
	private String performEncrypt(Properties details) {
		return handleRequest.performEncdata(details);
		
	}
	
	private String performDecrypt(Properties details) {
		return handleRequest.performDecdata(details);
		
	}
	
	private String performAsymmEncrypt(Properties details) {
		return handleRequest.performEncryptkey(details);
		
	}
	
	private String performAsymmDecrypt(Properties details) {
		return handleRequest.performDecryptkey(details);
		
	}
	
	private String performAsymmMultiDecrypt(Properties details) {
		return handleRequest.performDecryptMultikey(details);
		
	}
	
	private String performXmlSign(Properties details) {
		return handleRequest.performXmlSign(details);
		
	}
	
	private String performFileEnc(Properties details) {
		return handleRequest.performCipher(details);
		
	}
	
	/**
	 * Decrypts a fixed Base64 sample with decryptData and prints the bytes decoded with the
	 * platform charset.
	 */
	public static void main(String[] args) {
		String encryptedData = "sL/2XEYIZV2XnDciA07icQqcbfbW0sIIwkuoQj0HisLgDOrImrdgaWmcFv6XhbGq0/AjlBnRGBjG7LPukNo8fA5G70ShIX7l04drCcMDHCd7mdDNFFDL++m+xmViHnBLnFurGMtCyDgf2nXiv4akv0RDF4U19KYlz+pTbcdg9UkzEIPGMUYnQU1ZbpqnHT7y88WGHZcUHchj+bKg8Zcx8Z4TNltXdPqjelxBgvAnK7OQrxD5r0SHKE3pd+BQwVtAl3zT0R8mh/RBQfIOMK8nDLF7H4v0mEmpFrpQNDBahsKXX7oeclvQGOY6t/APj/Py1a6dDMU/gh80ac5gcTkyJUX/H5MhcpFReYmL6hadA8QTHej5/Fckm5vQPtMd7vL6qDntHDIw3EH4lbLYicpUADWmffXBfwv29vpoahvNV8/j6X/CINnfjiVKXB8wOJIKQGJBu+xXAwjY4dNnN5YlTduAm+Ovm+/QZorTu/TZFYATunNRmTwxXb0Yuv5WIjRnmiPBrKpeI13LtERaMfiLwzqNbPxz2aCCvcrRC+srzgPabJHK6Fkfvt+5TF4QGmr4QLCtQ8rUSk782uC2rfioghRQgxrIxu3EGFzrJ17xfWP9KE1OtD5SlYzSu+ZMdRz4H9FnhteNPUopB1o6vUX4iYchGmUoehiD13FY57nBzNtUKVcBF5FHuyowc8x3uODe";
		emsignerParser parser = new emsignerParser();
		byte[] data = parser.decryptData(encryptedData);
		System.out.println(new String(data));
	}
}
