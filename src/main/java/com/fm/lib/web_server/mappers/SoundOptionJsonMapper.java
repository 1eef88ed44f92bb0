package com.fm.lib.web_server.mappers;

import com.fm.core.SoundOptions;
import org.json.JSONObject;

public class SoundOptionJsonMapper {
    public SoundOptions map(String inStr) throws Throwable {
        JSONObject jsonObject = new JSONObject(inStr);
        SoundOptions soundOptionsToApply = new SoundOptions();
        soundOptionsToApply.setVolumeGeneral(Integer.valueOf(jsonObject.getString("volume_general")));
        soundOptionsToApply.setVolumeOrders(Integer.valueOf(jsonObject.getString("volume_orders")));
        soundOptionsToApply.setVolumeAnnounces(Integer.valueOf(jsonObject.getString("volume_announces")));
        soundOptionsToApply.setVolumeMainSound(Integer.valueOf(jsonObject.getString("volume_main_sound")));
        return soundOptionsToApply;
    }
}
