/*
 * Parses the device's tagged replies with jsoup. parseResponse sets status to -1001, reads the
 * first Status and Value elements as ints, then calls the parseBody hook for subclasses. isSuccess
 * treats -1000 and -1001 as failures, so a reply without Status counts as failed. isOk requires
 * exactly 0.
 */
package dvr.protocol.response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import okhttp3.Call;

public class BaseResponse {
	
	public boolean isSuccess() {
		return -1000 != status && -1001 != status;
	}
	
	public boolean isOk() {
		return 0 == status;
	}
	
	public void parseResponse(String rsp) {

		status = -1001;

		Document root = Jsoup.parse(rsp);

		Elements cmdElements = root.getElementsByTag("Cmd");
		Element cmdElement = null;
		if (cmdElements != null && cmdElements.size() > 0) {
			cmdElement = cmdElements.first();
			// Cmd is parsed but not kept
			Integer.parseInt(cmdElement.text());
		}
		
		Elements statusElements = root.getElementsByTag("Status");
		Element statusElement = null;
		if (statusElements != null && statusElements.size() > 0) {
			statusElement = statusElements.first();
			// Non-numeric Status or Value text throws NumberFormatException out of parseResponse,
			// and parseBody then never runs.
			status = Integer.parseInt(statusElement.text());
		}
		
		
		Elements valueElements = root.getElementsByTag("Value");
		Element valueElement = null;
		if (valueElements != null && valueElements.size() > 0) {
			valueElement = valueElements.first();
			value = Integer.parseInt(valueElement.text());
		}
		
		parseBody(root);
		
	}

	public void parseBody(Document root) {
	}

	public int status;
	public int value;
	public String text;
	public Call call;
}
