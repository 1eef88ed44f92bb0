/*
 * Builds SoundOptions from a JSON string holding four volume keys: general, orders, announces and
 * main sound. Each value is read as text and parsed as an Integer, so 50 and "50" both yield 50. A
 * missing key throws from org.json, and a value such as 50.5 throws NumberFormatException; the
 * caller catches both.
 */
package com.fm.lib.web_server.mappers;

import com.fm.core.SoundOptions;
import org.json.JSONObject;

public class SoundOptionJsonMapper {
    public SoundOptions map(String inStr) throws Throwable {
        JSONObject jsonObject = new JSONObject(inStr);
        SoundOptions soundOptionsToApply = new SoundOptions();
        soundOptionsToApply.setVolumeGeneral(Integer.valueOf(jsonObject.get("volume_general").toString()));
        soundOptionsToApply.setVolumeOrders(Integer.valueOf(jsonObject.get("volume_orders").toString()));
        soundOptionsToApply.setVolumeAnnounces(Integer.valueOf(jsonObject.get("volume_announces").toString()));
        soundOptionsToApply.setVolumeMainSound(Integer.valueOf(jsonObject.get("volume_main_sound").toString()));
        return soundOptionsToApply;
    }
}
