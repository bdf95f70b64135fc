/*
 * Records the per-command results of a batch reply. The i-th Cmd is paired with the i-th Status,
 * and the status text is stored in stringCache under the command number. snapshot is created but
 * not filled here.
 */
package dvr.protocol.response;

import android.util.SparseArray;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import app.settings.registry.SettingsSnapshot;

import java.util.ArrayList;

public class StatusListResponse extends BaseResponse {

    public StatusListResponse() {
        stringCache = new SparseArray<>();
        snapshot = new SettingsSnapshot();
    }

    @Override
    public void parseResponse(String response) {
        // Overall status is always 0 here, so isOk() holds; per-command results live only in
        // stringCache.
        status = 0;

        Element root = Jsoup.parse(response);

        ArrayList<Element> cmdList = root.getElementsByTag("Cmd");
        ArrayList<Element> statusList = root.getElementsByTag("Status");

        int size = cmdList.size();
        for (int i = 0; i < size; i++) {
            Element cmdElement = cmdList.get(i);
            // A non-numeric Cmd throws out of parseResponse.
            int cmd = Integer.parseInt(cmdElement.text());

            // There must be at least as many Status elements as Cmd elements, or get(i) throws. A
            // repeated cmd keeps its later status.
            Element statusElement = statusList.get(i);
            String command_status = statusElement.text();

            stringCache.put(cmd, command_status);

        }

    }

    public SparseArray<String> stringCache;
    public SettingsSnapshot snapshot;
}
