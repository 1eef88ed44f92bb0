/*
 * Models the initialization response: groups of endpoint URL maps, the private options block, and
 * a quality URL map, plus a static converter that turns the content-quality part of the private
 * options into a QualityOptions object. Every nested object is preallocated, so chains such as
 * data.item.private_options are not null before deserialization fills them. The converter reads
 * only data.item.private_options.content_quality. It copies the allowed-quality list and one
 * per-category option set each for audio, video, audio announces and video announces.
 */
package com.fm.lib.api.model;

import com.fm.core.BaseResponse;
import com.fm.core.QualityOptions;
import com.fm.core.enums.ContentQualityEnum;
import com.fm.lib.core.ContentQualityOptsByServ;
import com.fm.lib.core.PrivateOptionsByServ;

import java.util.List;

public class InitResponse extends BaseResponse {

    public DataObject data = new DataObject();

    /**
     * Top-level data: the item and orange groups of URL maps, plus a separate quality URL map.
     */
    public static class DataObject {
        public ItemObject item = new ItemObject();
        public OrangeObject orange = new OrangeObject();
        public UrlListObject quality = new UrlListObject();
    }

    /**
     * Each UrlListObject maps a key to a URL and is read through getAllListUrl, getListUrl or
     * getInfoUrl, which give an empty string for a missing key.
     */
    public static class ItemObject {
        public UrlListObject announce = new UrlListObject();
        public UrlListObject schedule = new UrlListObject();
        public UrlListObject player = new UrlListObject();
        public UrlListObject setting = new UrlListObject();
        public UrlListObject audio = new UrlListObject();
        public UrlListObject playlist = new UrlListObject();
        public UrlListObject contract = new UrlListObject();

        public PrivateOptionsByServ private_options = new PrivateOptionsByServ();
    }

    public static class OrangeObject {
        public UrlListObject track = new UrlListObject();
        public UrlListObject device = new UrlListObject();
        public UrlListObject user = new UrlListObject();
        public UrlListObject filial = new UrlListObject();
        public UrlListObject schedule = new UrlListObject();
        public UrlListObject playlist = new UrlListObject();
        public UrlListObject any_file = new UrlListObject();
    }

    /**
     * Builds a new QualityOptions field by field; any Throwable from the conversion helpers
     * propagates to the caller. If content_quality or any of its four category objects is null,
     * the dereference throws.
     */
    public static QualityOptions convertToQualityOptions(InitResponse initResponse) throws Throwable {
        ContentQualityOptsByServ contentQualityOptsByServ = initResponse.data.item.private_options.content_quality;
        QualityOptions qualityOptions = new QualityOptions();
        List<ContentQualityEnum> allowedQualities = contentQualityOptsByServ.convertAllowedTypesAndQualitiesToList();
        qualityOptions.setAllowedQualities(allowedQualities);
        qualityOptions.setAudio(contentQualityOptsByServ.audio.convertToQualityOptionsForOneCategory());
        qualityOptions.setVideo(contentQualityOptsByServ.video.convertToQualityOptionsForOneCategory());
        qualityOptions.setAudioAnnounces(contentQualityOptsByServ.announce_audio.convertToQualityOptionsForOneCategory());
        qualityOptions.setVideoAnnounces(contentQualityOptsByServ.announce_video.convertToQualityOptionsForOneCategory());
        return qualityOptions;
    }

}
