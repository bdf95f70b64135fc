/*
 * Turns each Item element into an ItemWrapper and registers it in a SettingsSnapshot. An item is
 * kept only when it has a Cmd that the current handler maps to a non-null setting key, plus equal,
 * non-zero numbers of Index and Id children. Items failing any check are skipped silently. status
 * is set to 0 and no Status element is read.
 */
package dvr.protocol.response;

import com.quarero.app.common.setting.config.ItemWrapper;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.core.activity.DrHelper;
import app.settings.registry.SettingsSnapshot;

import java.util.ArrayList;
import java.util.List;

public class ItemListResponse extends BaseResponse {

    public ItemListResponse() {
        wrapperList = new SettingsSnapshot();
    }

    @Override
    public void parseResponse(String response) {
        status = 0;
        Document root = Jsoup.parse(response);
        ArrayList<Element> itemElements = root.getElementsByTag("Item");

        for(Element element : itemElements) {
            // A missing Name gives null, which is passed on unchanged to ItemWrapper.
            String name = getText(element, "Name");
            DrHelper.getCallback().normalizeName(name);

            String txtCmd = getText(element, "Cmd");
            if (txtCmd == null) {
                continue;
            }
            // A non-numeric Cmd becomes -1 before the lookup. With no handler set, getCallback
            // gives a base handler whose getSettingKey returns null, so every item is skipped.
            String cmdText = DrHelper.getCallback().getSettingKey(parseCmd(txtCmd));
            if (cmdText == null) {
                continue;
            }

            // Fresh lists are made per item and filled only after fillIndexAndIds has checked the
            // counts.
            List<String> indexList = new ArrayList<>();
            List<String> idList = new ArrayList<>();
            if (!fillIndexAndIds(element, indexList, idList)) {
                continue;
            }

            ItemWrapper wrapper = ItemWrapper.fromIdsAndTexts(name, cmdText, indexList, idList);
            wrapperList.register(wrapper);

        }

    }

    /**
     * Example: "12" gives 12, and "x" gives -1.
     */
    public final int parseCmd(String txtCmd) {
        try {
            return Integer.parseInt(txtCmd);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * getElementsByTag searches all descendants, so a nested element with the same tag can match.
     * An absent tag gives null.
     */
    public final String getText(Element element, String name) {
        Elements elements = element.getElementsByTag(name);
        if (elements == null || elements.size() <= 0) {
            return null;
        }

        return elements.first().text();
    }

    /**
     * Index and Id texts are paired by position. Example: 3 Index and 3 Id elements return true,
     * with both lists in document order. 3 Index and 2 Id elements return false and leave the
     * lists empty.
     */
    public final boolean fillIndexAndIds(Element element, List<String> indexList, List<String> idList) {

        ArrayList<Element> indexElements = element.getElementsByTag("Index");
        if (indexElements == null || indexElements.size() == 0) {
            return false;
        }

        ArrayList<Element> idElements = element.getElementsByTag("Id");
        if (idElements == null || idElements.size() == 0) {
            return false;
        }

        if (indexElements.size() != idElements.size()) {
            return false;
        }

        for(Element indexElement : indexElements) {
            String indx = indexElement.text();
            indexList.add(indx);
        }

        for(Element idElement : idElements) {
            String id = idElement.text();
            DrHelper.getCallback().normalizeName(id);
            idList.add(id);
        }

        return true;
    }

    /**
     * Created once in the constructor and never reset, so repeated parseResponse calls keep adding
     * to it.
     */
    public SettingsSnapshot wrapperList;
}
