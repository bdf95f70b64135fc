/*
 * Follows the same steps as BaseResponse, but keeps Value as raw text and does not call parseBody.
 * status stays -1001 unless a Status element is found.
 */
package dvr.protocol.response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ValueResponse extends BaseResponse {
	
	@Override
	public void parseResponse(String rsp) {
		status = -1001;
		Element root = Jsoup.parse(rsp);

		Elements cmdElements = root.getElementsByTag("Cmd");
		if (cmdElements != null && cmdElements.size() > 0) {
			// Cmd is parsed but not kept
			Integer.parseInt(cmdElements.first().text());
		}
		
		Elements statusElements = root.getElementsByTag("Status");
		if (statusElements != null && statusElements.size() > 0) {
			Element statusElement = statusElements.first();
			status = Integer.parseInt(statusElement.text());
		}
		
		Elements valueElements = root.getElementsByTag("Value");
		if (valueElements != null && valueElements.size() > 0) {
			Element valueElement = valueElements.first();
			// The text is not converted, so non-numeric values are kept as they are.
			valueText = valueElement.text();
		}
	}

	public String valueText;
}
