/*
 * Keeps the text of the first String element in stringValue. It stays null when that element is
 * absent.
 */
package dvr.protocol.response;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SingleStringResponse extends BaseResponse {

    @Override
    public void parseBody(Document rootElement) {
		
		Elements stringElements = rootElement.getElementsByTag("String");
		Element stringElement = null;
		if (stringElements != null && stringElements.size() > 0) {
			stringElement = stringElements.first();
			stringValue = stringElement.text();
		}
	}

	public String stringValue;
}
