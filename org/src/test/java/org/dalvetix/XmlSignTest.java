package org.dalvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emas.sign.Dialogs;
import emas.sign.TestKeys;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Properties;

import javax.swing.JDialog;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

import server.Client;

public class XmlSignTest {

    static final byte[] XML = "<order><item>book</item></order>".getBytes();
    static PublicKey signerKey;

    @BeforeClass
    public static void makeToken() throws Exception {
        signerKey = TestKeys.token().getCertificate("signer").getPublicKey();
    }

    static Client askXmlSign(String input, String xmlType, File output) throws Exception {
        Client client = Client.open();
        client.ask("emsigneraction", "signxml", "action", "signxml", "xmlinput", input, "xmloutput", output.getAbsolutePath(),
                "xmltype", xmlType, "expirycheck", "true", "issuername", "Test CA", "certtype", "DSC", "certclass", "0");
        return client;
    }

    /** Checks that the document holds an enveloped signature of the signer that validates. */
    static void validate(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        DOMValidateContext context = new DOMValidateContext(signerKey,
                document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
        assertEquals("book", document.getElementsByTagName("item").item(0).getTextContent());
    }

    static void signAndValidate(Client client, File output) throws Exception {
        Dialogs.signWithToken("1001");
        Properties answer = new Properties();
        answer.load(new ByteArrayInputStream(client.answer().getBytes()));
        validate(Base64.decodeBase64(answer.getProperty("signature")));
        validate(Files.readAllBytes(output.toPath()));
    }

    @Test
    public void signsAnXmlFile() throws Exception {
        File input = new File("target/order.xml");
        Files.write(input.toPath(), XML);
        File output = new File("target/order-signed.xml");
        signAndValidate(askXmlSign(input.getAbsolutePath(), "xmlfile", output), output);
    }

    @Test
    public void signsAnXmlServedOverHttp() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/order.xml", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, XML.length);
            exchange.getResponseBody().write(XML);
            exchange.close();
        });
        http.start();
        try {
            File output = new File("target/order-url-signed.xml");
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/order.xml";
            signAndValidate(askXmlSign(url, "xmlurl", output), output);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void anXmlUrlThatIsNotHttpIsCanceled() throws Exception {
        Client client = askXmlSign("file:/tmp/order.xml", "xmlurl", new File("target/none.xml"));
        Dialogs.click(Dialogs.window(JDialog.class, "eMSigner"), "OK");
        assertEquals("signing canceled", client.answer());
    }
}
