/*
 * Jackson model of the profile reply, with nested public classes that mirror the JSON object by
 * object and ignore unknown keys everywhere. The getters on UserProfile walk item and filial with
 * null checks and turn any missing part into 0, an empty string or an all-off Services, so callers
 * need not check each level. The flags are ints compared with 1, so any other value, for example
 * 2, counts as off.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * The licensed point's profile from the backend (data of the profile reply, cached as
 * system/profile.json): the point ("filial"), its client, enabled services and support contacts.
 * <p>
 * JSON (backend): {"item":{"filial":{"id":42,"name":"Cafe","address":"1 Main St"},
 * "client":{"name":"Client Ltd"},
 * "services":{"video":1,"audio_order":1,"announce":1,"audio_playlists":1},
 * "service_settings":{"audio_order":1,"announce":1,"audio_playlists":1},
 * "contacts":{"support":{"emails":["support@example.com"],"phones":[{"number":"+1 000","desc":"24/7"}]}}}}
 * <br>
 * services are what the licence includes, service_settings what the point switched on (1/0).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfile {

    /**
     * Starts non-null, but JSON with "item":null makes it null, which every getter below checks.
     */
    public Item item = new Item();

    public UserProfile() {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        /**
         * Not initialised, unlike the fields next to it, so a reply without filial leaves it null;
         * getFilialId then reports 0.
         */
        public Filial filial;
        public Client client = new Client();
        public Services services = new Services();
        public ServiceSettings service_settings = new ServiceSettings();
        public Contacts contacts = new Contacts();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Filial {
        public int id;
        public String name = "";
        public String address = "";
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Client {
        public String name = "";
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Services {
        public int video;
        public int audio_order;
        public int announce;
        public int audio_playlists;

        public boolean videoEnabled() { return video == 1; }
        @JsonIgnore
        public boolean isAudioOrderEnabled() { return audio_order == 1; }
        @JsonIgnore
        public boolean isAnnounceEnabled() { return announce == 1; }
        @JsonIgnore
        public boolean isAudioPlaylistsEnabled() { return audio_playlists == 1; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ServiceSettings {
        /**
         * Same keys as in Services but read from service_settings, so a feature can be on in
         * Services and off here.
         */
        public int audio_order;
        public int announce;
        public int audio_playlists;

        @JsonIgnore
        public boolean isAudioOrderServiceEnabled() { return audio_order == 1; }
        @JsonIgnore
        public boolean isAnnounceServiceEnabled() { return announce == 1; }
        @JsonIgnore
        public boolean isAudioPlaylistsServiceEnabled() { return audio_playlists == 1; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Contacts {
        public Support support = new Support();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Support {
        public ArrayList<String> emails = new ArrayList<>();
        public ArrayList<Phone> phones = new ArrayList<>();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Phone {
        public String number = "";
        public String desc = "";
    }

    @JsonIgnore
    public Filial getFilial() {
        // Null both when item is null and when the reply had no filial.
        return item == null ? null : item.filial;
    }

    /** The point's id; 0 when the profile has no point. */
    @JsonIgnore
    public int getFilialId() {
        Filial filial = getFilial();
        return filial == null ? 0 : filial.id;
    }

    @JsonIgnore
    public String getPlaceName() {
        Filial filial = getFilial();
        // A missing point and a null name both give "", never null.
        return filial == null || filial.name == null ? "" : filial.name;
    }

    @JsonIgnore
    public String getFullAddress() {
        Filial filial = getFilial();
        return filial == null || filial.address == null ? "" : filial.address;
    }

    @JsonIgnore
    public String getClientName() {
        return item == null || item.client == null || item.client.name == null ? "" : item.client.name;
    }

    /** Never null: the licence's services (all off when the reply has none). */
    @JsonIgnore
    public Services getServices() {
        // The fallback is a new all-zero Services built on each call and not stored in item, so
        // changes made to it are lost.
        return item == null || item.services == null ? new Services() : item.services;
    }
}
