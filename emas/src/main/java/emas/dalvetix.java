/*
 * Runs a manual signing trial: myApp builds a sign request for the given text, shows a Websigner,
 * waits ten seconds, prints whatever signature the response holds and returns a fixed string.
 */
package emas;

import emas.sign.Websigner;

public class dalvetix {
    public static String myApp(String obj){

        WebsignerResponse res = new WebsignerResponse(null);
        WebsignerRequest req = new WebsignerRequest(obj, "sign", "", "AAAPA1234A", "");
        Websigner signer = new Websigner(req,res);
        signer.setVisible(true);
        try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
		}
        System.out.println("Main result "+res.getSignature());
        return "signedData";
    }
    
    public static void main(String args[]){
        dalvetix.myApp("vasdfsdfr");
    }
}
