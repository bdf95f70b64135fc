/*
 * Collects the Index and Name text of each Item into two parallel lists. Position i in both lists
 * belongs to the same Item. A missing child adds null, which keeps the positions aligned.
 */
package dvr.protocol.response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.List;

public class MovieListResponse extends BaseResponse {

    @Override
    public void parseResponse(String response) {
        // Both lists are recreated here, so each parse starts empty. Calling parseBody on its own
        // needs lists that already exist.
        status = 0;
        names = new ArrayList<>();
        indexes = new ArrayList<>();
        Document root = Jsoup.parse(response);
        parseBody(root);
    }

    public void parseBody(Document root) {
        ArrayList<Element> itemElements = root.getElementsByTag("Item");

        for (Element itemElement : itemElements) {
            String indextxt = getText(itemElement, "Index");
            indexes.add(indextxt);

            String nametxt = getText(itemElement, "Name");
            names.add(nametxt);

        }
    }

    public final String getText(Element element, String name) {
        Elements elements = element.getElementsByTag(name);
        if (elements == null || elements.size() <= 0) {
            return null;
        }

        return elements.first().text();
    }

    public String movieSizeKey = "MOVIE_SIZE";

    public List<String> names = null;
    public List<String> indexes = null;
}
