/*
 * Builds a FileItem for each File element from its FPATH, NAME, SIZE, TIME and optional ATTR
 * children. parseResponse sets status to 0 without reading any Status element.
 */
package dvr.protocol.response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import app.core.activity.DrHelper;
import app.dr.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class FileListResponse extends BaseResponse {
	
	
	public void parseBody(Document rootElement) {
		try {
			ArrayList<Element> element_list = rootElement.getElementsByTag("File");
			
			// The list exists before the loop. If an entry throws, the items parsed so far remain
			// and the rest are dropped.
			files = new ArrayList<FileItem>();
			
			String remotePath;
			int attr;
			
			for (Element element : element_list) {
				
				FileItem item = new FileItem();
				remotePath = element.getElementsByTag("FPATH").first().text();
				item.remotePath = remotePath;

				// A missing or non-numeric ATTR leaves attributes at 0, so the item is not an
				// event.
				try {
					attr = Integer.parseInt(element.getElementsByTag("ATTR").first().text());
					item.attributes = attr;
				} catch (Exception e) {
				}
				
				item.name = element.getElementsByTag("NAME").first().text();
				remotePath = remotePath.replaceAll("\\\\", "/");
				String path = remotePath.substring(remotePath.indexOf('/'));
				path = "http://" + DrHelper.getCallback().getAddress() + path;
				item.url = path;
				item.thumbnail = item.url + "?custom=1&cmd=4001";
				item.sizeBytes = Long.parseLong(element.getElementsByTag("SIZE").first().text());
				// The extension is stripped from TIME, then the slash-separated date is rewritten
				// with dashes.
				item.time = DateUtil.reformatDate(
                        DateUtil.stripExtension(element.getElementsByTag("TIME").first().text()),
                        "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"
                );
				
				files.add(item);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
	}
	
	@Override
	public void parseResponse(String rsp) {
		status = 0;
		Document rootElement = Jsoup.parse(rsp);
		parseBody(rootElement);
	}

	public List<FileItem> files;
}
