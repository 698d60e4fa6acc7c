// Stand-in for Moonlight's com.limelight.nvstream.http.NvHTTP: asks a host for its /serverinfo
// over plain HTTP and reads the XML answer. Pairing itself is not carried out (see PairingManager).
package com.limelight.nvstream.http;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

public class NvHTTP {
    private final ComputerDetails.AddressTuple address;
    private final String uniqueId;
    private final PairingManager pairingManager;

    public NvHTTP(ComputerDetails.AddressTuple address, int httpsPort, String uniqueId,
                  X509Certificate serverCert, LimelightCryptoProvider cryptoProvider) {
        this.address = address;
        this.uniqueId = uniqueId;
        this.pairingManager = new PairingManager(serverCert);
    }

    public String getServerInfo(boolean likelyOnline) throws IOException {
        URL url = new URL("http", address.address, address.port, "/serverinfo?uniqueid=" + uniqueId);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(likelyOnline ? 5000 : 1500);
        connection.setReadTimeout(5000);
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    public PairingManager.PairState getPairState(String serverInfo) throws IOException, XmlPullParserException {
        return "1".equals(xmlString(serverInfo, "PairStatus"))
                ? PairingManager.PairState.PAIRED : PairingManager.PairState.NOT_PAIRED;
    }

    public ComputerDetails getComputerDetails(boolean likelyOnline) throws IOException, XmlPullParserException {
        return getComputerDetails(getServerInfo(likelyOnline));
    }

    public ComputerDetails getComputerDetails(String serverInfo) throws IOException, XmlPullParserException {
        ComputerDetails details = new ComputerDetails();
        details.name = xmlString(serverInfo, "hostname");
        details.uuid = xmlString(serverInfo, "uniqueid");
        details.localAddress = address;
        details.serverCert = pairingManager.getPairedCert();
        return details;
    }

    public PairingManager getPairingManager() {
        return pairingManager;
    }

    /** Text of the first element named tagName, or null when there is none. */
    static String xmlString(String xml, String tagName) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals(tagName)) {
                return parser.nextText().trim();
            }
        }
        return null;
    }
}
