/*
 * Reads the text of the first SSID and PASSPHRASE elements. parseResponse skips the base parsing,
 * so status is never set here. A fresh instance keeps 0, and isOk is true.
 */
package dvr.protocol.response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WifiConfigResponse extends BaseResponse {

    @Override
    public void parseBody(Document root) {
        Elements ssidElements = root.getElementsByTag("SSID");
        if (ssidElements != null && ssidElements.size() > 0) {
            Element ssidElement = ssidElements.first();
            ssid = ssidElement.text();
        }

        Elements passwordElements = root.getElementsByTag("PASSPHRASE");
        if (passwordElements != null && passwordElements.size() > 0) {
            Element passwordElement = passwordElements.first();
            passphrase = passwordElement.text();
        }
    }

    @Override
    public void parseResponse(String rsp) {
        Document root = Jsoup.parse(rsp);
        parseBody(root);
    }

    public String ssid;
    public String passphrase;
}
