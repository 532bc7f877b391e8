/*
 * Looks for Firefox profile folders under the Windows APPDATA directory. For the first profile
 * directory found, it parses a certificate file from a fixed path and loads the NSS native
 * libraries from a fixed folder. Because the loop breaks after that pass, only one profile is
 * handled. main runs the method once and prints any exception.
 */
package snippet;

import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;

public class FireFoxStore {
	public void addtoFFStore() throws Exception{

		String appData = System.getenv("APPDATA");

		File FIREFOX_PROFILES_DIR = new File(appData + "/Mozilla/Firefox/Profiles");
		System.out.println(FIREFOX_PROFILES_DIR);
		// If APPDATA is unset, string concatenation puts the text null at the start of the path,
		// so this check fails and the method returns early.
		boolean isFirefoxInstalled = FIREFOX_PROFILES_DIR.exists() && FIREFOX_PROFILES_DIR.isDirectory();
		if (!isFirefoxInstalled) {
			System.out.println("Firefox profiles not found, abort");
			return;
		}
		System.out.println("Firefox profiles found");

		System.out.println("Browsing for firefox profile");




		for (File it : FIREFOX_PROFILES_DIR.listFiles()) {
			if (!it.isDirectory()) {
				continue;
			}





			System.out.println("Found firefox profile {}" + it.getName());



			  // If the file is missing or not an X.509 certificate, this throws, which ends the
			  // method and reaches the catch in main.
			  CertificateFactory cf = CertificateFactory.getInstance("X.509");
			  FileInputStream is = new FileInputStream("C:\\Users\\someuser\\Desktop\\emsigner_OF16\\store_Files\\emsigner.cer");
			  cf.generateCertificate(is);
			  // System.load needs absolute paths; a missing library throws UnsatisfiedLinkError,
			  // an Error that main's Exception handler does not catch.
			  System.load("C:/Users/someuser/Desktop/eMweb/libnspr4.dll");
			  System.load("C:/Users/someuser/Desktop/eMweb/libplc4.dll");
			  System.load("C:/Users/someuser/Desktop/eMweb/libplds4.dll");
			  System.load("C:/Users/someuser/Desktop/eMweb/nss3.dll");
			  System.load("C:/Users/someuser/Desktop/eMweb/smime3.dll");
			  System.load("C:/Users/someuser/Desktop/eMweb/softokn3.dll");


			// Stops after the first profile directory, so later profiles are never reached.
			break;

					   
						

			}



		
		
		
	}

	public static void main(String[] args) {
		try{
	FireFoxStore obj = new FireFoxStore();
	obj.addtoFFStore();
	}
	catch(Exception ex){
		ex.printStackTrace();
	}
}
}
