/*
 * Holds the allowed quality list and one options object for each of four content categories, and
 * merges fresh server options with the choices made earlier. Every copy goes through the copy
 * constructor, which builds a new allowed list and new category objects, so a merged or cloned
 * result shares no category object with its source. A lookup runs from a QualityContentType
 * through getOptionsByContent to the category, then to its actual quality and the server's request
 * value for it. The category getters create a missing category on first access, so lookups never
 * see null.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fm.core.enums.ContentQualityEnum;
import com.fm.core.enums.QualityContentType;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Content quality options: the qualities the server allows and the options of the four content
 * categories. Built from the init reply (InitResponse.convertToQualityOptions) and stored in the
 * database as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QualityOptions {

    private static final String TAG = QualityOptions.class.getSimpleName();

    /**
     * Always a private copy; an empty list makes keepIfAllowed turn every quality into UNDEFINED.
     */
    private List<ContentQualityEnum> allowedQualities = new ArrayList<>();
    private QualityOptionsForOneCategory audio = new QualityOptionsForOneCategory();
    private QualityOptionsForOneCategory video = new QualityOptionsForOneCategory();
    private QualityOptionsForOneCategory audioAnnounces = new QualityOptionsForOneCategory();
    private QualityOptionsForOneCategory videoAnnounces = new QualityOptionsForOneCategory();

    public QualityOptions() {
    }

    public QualityOptions(QualityOptions other) {
        if (other != null) {
            // setAllowedQualities copies the list, so the new object does not share it with other.
            setAllowedQualities(other.allowedQualities);
            // Built from the getters, which never return null, so a source whose category field is
            // null still copies as an empty category.
            this.audio = new QualityOptionsForOneCategory(other.getAudio());
            this.video = new QualityOptionsForOneCategory(other.getVideo());
            this.audioAnnounces = new QualityOptionsForOneCategory(other.getAudioAnnounces());
            this.videoAnnounces = new QualityOptionsForOneCategory(other.getVideoAnnounces());
        }
    }

    /**
     * Options to store after a new init reply: everything the server sent now (allowed list,
     * mappings, defaults), plus the values chosen earlier on the second screen and by the server
     * (taken from prevOptions) as long as the new allowed list still has them; otherwise they
     * become UNDEFINED. With no previous options the new ones are taken as they are; with no new
     * ones the previous are kept. The arguments are not changed.
     */
    public static QualityOptions prepareQualityOptionsWhenSaveAfterInit(QualityOptions readyForSaveOptions, QualityOptions prevOptions) {
        if (readyForSaveOptions == null) {
            // With both arguments null, the copy constructor gives default options, so the result
            // is never null.
            return new QualityOptions(prevOptions);
        }
        // The merge works on a copy, so readyForSaveOptions keeps its own values.
        QualityOptions result = new QualityOptions(readyForSaveOptions);
        if (prevOptions != null) {
            for (QualityContentType type : QualityContentType.values()) {
                QualityOptionsForOneCategory prev = prevOptions.getOptionsByContent(type);
                QualityOptionsForOneCategory merged = result.getOptionsByContent(type);
                // Checked against the new allowed list in result, not the old one; for example, an
                // earlier choice that the server no longer allows becomes UNDEFINED, while one it
                // still lists is kept.
                merged.setCurrValueBySS(result.keepIfAllowed(prev.getCurrValueBySS()));
                merged.setCurrValueByServ(result.keepIfAllowed(prev.getCurrValueByServ()));
            }
        }
        return result;
    }

    /** A copy, or null for null or on error (logged). */
    public static QualityOptions cloneMeAsSafe(IAppLogger appLogger, QualityOptions qualityOptions) {
        QualityOptions result = null;
        try {
            if (qualityOptions != null) {
                // Any failure while copying is caught below, so the caller gets null instead of an
                // exception.
                result = new QualityOptions(qualityOptions);
            }
        } catch (Throwable ex) {
            if (appLogger != null) {
                appLogger.logError(TAG, "", ex);
            }
        }
        return result;
    }

    protected ContentQualityEnum keepIfAllowed(ContentQualityEnum quality) {
        // Null, or a quality missing from the allowed list, gives UNDEFINED.
        if (quality != null && allowedQualities != null && allowedQualities.contains(quality)) {
            return quality;
        }
        return ContentQualityEnum.UNDEFINED;
    }

    public QualityOptionsForOneCategory getOptionsByContent(QualityContentType qualityContentType) {
        // A null type throws here, unlike most methods of this class, which fall back to defaults.
        if (qualityContentType == null) {
            throw new IllegalArgumentException("qualityContentType is null");
        }
        switch (qualityContentType) {
            case VIDEO_NOT_ANNOUNCES:
                return getVideo();
            case AUDIO_ANNOUNCES:
                return getAudioAnnounces();
            case VIDEO_ANNOUNCES:
                return getVideoAnnounces();
            case AUDIO_NOT_ANNOUNCES:
            // AUDIO_NOT_ANNOUNCES, and any value without its own case, resolve to the audio
            // options.
            default:
                return getAudio();
        }
    }

    public ContentQualityEnum getActualQualityValueByContent(QualityContentType qualityContentType) {
        // The category object decides which of its stored values counts as the actual quality.
        return getOptionsByContent(qualityContentType).getActualQuality();
    }

    public QualityFtMappedVal getMappedActualQualityValueByContent(QualityContentType qualityContentType) {
        // The actual quality is found first, and its request text is then looked up in the same
        // category.
        return getMappedQualityValueByContentFtQuality(qualityContentType, getActualQualityValueByContent(qualityContentType));
    }

    /** The quality with the server's request value for it in that category ("" when it has none). */
    public QualityFtMappedVal getMappedQualityValueByContentFtQuality(QualityContentType qualityContentType, ContentQualityEnum quality) {
        String mapped = getOptionsByContent(qualityContentType).getMappedValue(quality);
        // In the result a null quality becomes UNDEFINED and a missing request text becomes "".
        return new QualityFtMappedVal(quality == null ? ContentQualityEnum.UNDEFINED : quality, mapped == null ? "" : mapped);
    }

    public List<ContentQualityEnum> getAllowedQualities() { return allowedQualities; }
    public void setAllowedQualities(List<ContentQualityEnum> allowedQualities) {
        // Copies the given list, so later changes by the caller do not reach these options.
        this.allowedQualities = allowedQualities == null ? new ArrayList<ContentQualityEnum>() : new ArrayList<>(allowedQualities);
    }

    /**
     * Fills the field when it is null, so a null set through the setter or read from JSON comes
     * back as an empty category on the next get.
     */
    public QualityOptionsForOneCategory getAudio() { return audio == null ? (audio = new QualityOptionsForOneCategory()) : audio; }
    public void setAudio(QualityOptionsForOneCategory audio) { this.audio = audio; }

    public QualityOptionsForOneCategory getVideo() { return video == null ? (video = new QualityOptionsForOneCategory()) : video; }
    public void setVideo(QualityOptionsForOneCategory video) { this.video = video; }

    public QualityOptionsForOneCategory getAudioAnnounces() { return audioAnnounces == null ? (audioAnnounces = new QualityOptionsForOneCategory()) : audioAnnounces; }
    public void setAudioAnnounces(QualityOptionsForOneCategory audioAnnounces) { this.audioAnnounces = audioAnnounces; }

    public QualityOptionsForOneCategory getVideoAnnounces() { return videoAnnounces == null ? (videoAnnounces = new QualityOptionsForOneCategory()) : videoAnnounces; }
    public void setVideoAnnounces(QualityOptionsForOneCategory videoAnnounces) { this.videoAnnounces = videoAnnounces; }
}
