/*
 * Reads width and height from the first String element, whose text holds comma-separated
 * "Key:value" parts. Status and Value come from BaseResponse first.
 */
package dvr.protocol.response;

import android.text.TextUtils;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ResolutionResponse extends BaseResponse {
    public String width;
    public String height;

    @Override
    public void parseBody(Document rootElement) {
        Elements stringElements = rootElement.getElementsByTag("String");
        Element stringElement;
        if(stringElements !=null && stringElements.size() > 0){
            stringElement = stringElements.first();
            String value = stringElement.text();
            if (!TextUtils.isEmpty(value)){
                // Example: "Width:1920,Height:1080" gives width "1920" and height "1080", kept as
                // strings. Text after the colon is not trimmed, so "Width: 1920" gives " 1920". A
                // part without a colon keeps the whole part. A later duplicate key overwrites the
                // earlier one.
                String[] resolution = value.split(",");
                for (String res : resolution) {
                    res = res.trim();
                    if(!TextUtils.isEmpty(res)){
                        try{
                            if(res.startsWith("Width")){
                                width = res.substring(res.indexOf(":") + 1);
                            }else if(res.startsWith("Height")){
                                height = res.substring(res.indexOf(":") + 1);
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

    }
}
