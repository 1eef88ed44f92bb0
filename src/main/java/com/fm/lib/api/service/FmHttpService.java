/*
 * Declares the Retrofit endpoints the player uses to talk to its server: licensing and
 * registration, profile and settings, file and track downloads, playlist and schedule queries,
 * announcements, updates, log upload, monitoring and remote commands. Each method takes its
 * request address as the first argument through @Url, so the path comes from the caller and only
 * the base address comes from the adapter built in FmServiceAdapterHolder. Every method returns an
 * unexecuted Call, which the caller runs with execute or enqueue. Replies are mapped onto the
 * model classes by the adapter's Jackson converter, or kept as a raw ResponseBody for downloads
 * and the ping. Form, query and header values that are null are omitted by Retrofit rather than
 * sent empty.
 */
package com.fm.lib.api.service;

import com.fm.core.BaseResponse;
import com.fm.core.ChangeScheduleResponse;
import com.fm.core.GetCodeByPhoneResponse;
import com.fm.core.GetKeyByCodeResponse;
import com.fm.core.GetScheduleResponse;
import com.fm.core.PublishScheduleResponse;
import com.fm.core.UpdateResponse;
import com.fm.lib.api.model.AdAnnounceResponse;
import com.fm.lib.api.model.AudioResponse;
import com.fm.lib.api.model.CommandResponse;
import com.fm.lib.api.model.CommandsResponse;
import com.fm.lib.api.model.FileLinkResponse;
import com.fm.lib.api.model.InitResponse;
import com.fm.lib.api.model.LicenseKeyResponse;
import com.fm.lib.api.model.PlaylistInfoResponse;
import com.fm.lib.api.model.PlaylistInfoResponseShort;
import com.fm.lib.api.model.SchedulePlaylistsResponse;
import com.fm.lib.api.model.SearchResponse;
import com.fm.lib.api.model.ServicePlaylistCountResponse;
import com.fm.lib.api.model.SettingsResponse;
import com.fm.lib.api.model.SrvPlaylistListResponse;
import com.fm.lib.api.model.UserProfileResponse;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Работа с http сервером.
 */
public interface FmHttpService {

    /**
     * GET with no parameters of its own; whatever the address carries is sent as is, and the reply
     * is read into InitResponse.
     */
    @GET
    Call<InitResponse> init(@Url String url);

    // получение лицензионного ключа по серийному номеру устройства
    @POST
    Call<LicenseKeyResponse> getLicenseKey(@Url String url,
                                           @Query("device.serial.number") String serialNumber);

    /**
     * POST whose only payload is the string the caller passes, run through the adapter's Jackson
     * converter as the request body; the profile comes back as UserProfileResponse.
     */
    @POST
    Call<UserProfileResponse> getProfile(@Url String url,
                                         @Body String empty);

    @GET
    Call<ResponseBody> getFile(@Url String name);

    @Streaming
    @GET
    Call<ResponseBody> getFileWithResume(@Url String name, @Header("Range") String range);

    /**
     * Form POST that sends a file id and version and gets back a FileLinkResponse describing the
     * file rather than its bytes; a null id or version is left out of the form.
     */
    @FormUrlEncoded
    @POST
    Call<FileLinkResponse> getFileLink(@Url String name,
                                       @Field("file.id") String file_id,
                                       @Field("version") String version);

    /**
     * Same raw download as getFile plus a time query value; passing a new timestamp each time
     * makes every request URL distinct, so a response cached under an earlier URL does not match.
     */
    @GET
    Call<ResponseBody> getFileWithoutSrvCache(@Url String name, @Query("time") String timestamp);

    /**
     * Form POST for one track's details by its audio id, read into AudioResponse.
     */
    @FormUrlEncoded
    @POST
    Call<AudioResponse> getTrack(@Url String name,
                                 @Field("audio.id") String track_id);

    /**
     * Form POST search; subplace and limit go as decimal text, so limit 50 becomes limit=50, while
     * type and the search text are sent as URL-encoded form values.
     */
    @FormUrlEncoded
    @POST
    Call<SearchResponse> searchTrack(@Url String url,
                                     @Field("subplace") int subplace,
                                     @Field("search") String search,
                                     @Field("type") String type,
                                     @Field("limit") int limit);

    /**
     * Shorter overload of the playlist list request: only the filial.item.id value and limit are
     * sent, with no cover sizes and no with query.
     */
    @FormUrlEncoded
    @POST
    Call<SrvPlaylistListResponse> getAllPlaylists(@Url String url,
                                                  @Field("filial.item.id") int filial_id,
                                                  @Field("limit") int limit);

    /**
     * Longer overload of the same request: it adds the wanted cover width and height as form
     * fields and a with parameter in the URL query, taken from covers; a null covers string drops
     * the with parameter and leaves just the form fields.
     */
    @FormUrlEncoded
    @POST
    Call<SrvPlaylistListResponse> getAllPlaylists(@Url String url,
                                                  @Field("filial.item.id") int filial_id,
                                                  @Field("limit") int limit,
                                                  @Field("cover_width") int cover_width,
                                                  @Field("cover_height") int cover_height,
                                                  @Query("with") String covers);

    //для текущего расписания
    @FormUrlEncoded
    @POST
    Call<SchedulePlaylistsResponse> getSchedulePlaylists(@Url String url,
                                                         @Field("cover_width") int cover_width,
                                                         @Field("cover_height") int cover_height,
                                                         @Query("with") String covers);

    //получение кода для регистрации на устройстве
    @FormUrlEncoded
    @POST
    Call<GetCodeByPhoneResponse> getCodeByPhone(@Url String url,
                                                @Field("phone") String phone);

    //получение ключа по коду
    @FormUrlEncoded
    @POST
    Call<GetKeyByCodeResponse> getKeyByCode(@Url String url,
                                            @Field("code") String code);

    //получение количества служебных плейлистов
    @GET
    Call<ServicePlaylistCountResponse> getServicePlaylistCount(@Url String url);

    //получение подробной информации о конкретном плейлисте
    @GET
    Call<PlaylistInfoResponse> getPlaylistInfo( @Url String url,
                                                @Query("playlist_id") String playlist_id,
                                                @Query("with") String covers);

    //получение подробной информации о конкретном плейлисте
    @GET
    Call<PlaylistInfoResponseShort> getPlaylistInfoShort( @Url String url,
                                                          @Query("playlist_id") String playlist_id,
                                                          @Query("with") String covers);

    //запрос обновления
    @FormUrlEncoded
    @POST
    Call<UpdateResponse> requestUpdate(@Url String url,
                                       @Field("last") Long value,
                                       @Field("release_group") String releaseGroup);

    /**
     * Form POST of the same last value that requestUpdate sends, boxed as Long; when it is null
     * Retrofit leaves the field out, so the form body carries no fields at all.
     */
    @FormUrlEncoded
    @POST
    Call<BaseResponse> checkLicense(@Url String url, @Field("last") Long value);

    //логирование FM Player
    @Multipart
    @POST
    Call<BaseResponse> sendLogFile(@Url String url,
                                   @Part("file\"; filename=\"log.txt\"") RequestBody file,
                                   @Part("filial.item.id") int filialId,
                                   @Part ("type") String type);

    //логирование FM Player
    @Multipart
    @POST
    Call<BaseResponse> sendLogFileAsJson(@Url String url,
                                         @Part("file\"; filename=\"log.json\"") RequestBody file,
                                         @Part("type") String type);

    /**
     * Multipart upload of a zipped system log. The part name closes the quoted name early and
     * appends a filename, which yields Content-Disposition form-data; name="file";
     * filename="syslog.zip", so the server sees a file part. Retrofit adds one part per element of
     * contacts and of settings. Parts that are not a RequestBody, such as filialId, message and
     * type, are serialized by the adapter's Jackson converter.
     */
    @Multipart
    @POST
    Call<BaseResponse> sendSysLogFile(@Url String url,
                                      @Part("file\"; filename=\"syslog.zip\"") RequestBody file,
                                      @Part("filial.item.id") int filialId,
                                      @Part ("message") String message,
                                      @Part ("type") int type,
                                      @Part ("contacts") String[] contacts,
                                      @Part ("settings") String[] settings);

    //мониторинг плеера
    @FormUrlEncoded
    @POST
    Call<BaseResponse> sendMonitoring(@Url String url,
                                      @Field("local_time") long local_time,
                                      @Field("ip_address") String ip_address,
                                      @Field("play_status") int play_status,
                                      @Field("play_status_code") String play_status_code,
                                      @Field("last_err_code") int last_err_code,
                                      @Field("last_err_message") String last_err_message,
                                      @Field("last_err_time") String last_err_time,
                                      @Field("last_announce_update_time") String last_announce_update_time,
                                      @Field("current_track_id") String current_track_id,
                                      @Field("current_track") String current_track,
                                      @Field("current_singer") String current_singer,
                                      @Field("current_playlist_id") String current_playlist_id,
                                      @Field("current_playlist") String current_playlist,
                                      @Field("current_second") int current_second,
                                      @Field("current_source") String current_source,

                                      @Field("current_track_type") String current_track_type,
                                      @Field("background_current_track_id") String background_current_track_id,
                                      @Field("background_current_track") String background_current_track,
                                      @Field("background_current_singer") String background_current_singer,
                                      @Field("background_current_playlist_id") String background_current_playlist_id,
                                      @Field("background_current_playlist") String background_current_playlist,
                                      @Field("background_current_second") int background_current_second,
                                      @Field("background_current_source") String background_current_source,
                                      @Field("background_play_status") int background_play_status,

                                      @Field("cache_status") int cache_status,
                                      @Field("cache_errcode") int cache_errcode,
                                      @Field("cache_errmess") String cache_errmess,
                                      @Field("cache_allocated_size") int cache_allocated_size,
                                      @Field("cache_available_size") int cache_available_size,
                                      @Field("cache_free_size") int cache_free_size,
                                      @Field("cache_used_size") int cache_used_size,
                                      @Field("cache_free_disk_size") int cache_free_disk_size,
                                      @Field("cache_total_track_size") int cache_total_track_size,
                                      @Field("cache_total_track_downloaded_size") int cache_total_track_downloaded_size,

                                      @Field("up_time") String up_time,
                                      @Field("up_time_msec") long up_time_msec,
                                      @Field("real_timezone") String real_timezone,
                                      @Field("real_timezone_offset") String real_timezone_offset,
                                      @Field("os_info") String os_info,
                                      @Field("filial_id") int filial_id,

                                      @Field("support_audio_device_info") int support_audio_device_info,
                                      @Field("audio_device_jack_status") int audio_device_jack_status,
                                      @Field("audio_device_volume") String audio_device_volume,
                                      @Field("audio_device_mute") String audio_device_mute,
                                      @Field("audio_device_other_info") String audio_device_other_info,

                                      @Field("can_audio_order") int can_audio_order,

                                      @Field("auxilaryDebugInfo") String auxilaryDebugInfo,  // Всякие разные дополнительные данные
                                      @Field("contentQualityDescr") String contentQualityDescr
    );


    //Запрос списка команд для устройства
    @FormUrlEncoded
    @POST
    Call<CommandsResponse> getCommands(@Url String url, @Field("filial.item.id") int filial_id);

    //Отправка результата выполнения команды
    @FormUrlEncoded
    @POST
    Call<BaseResponse> sendCommand(@Url String url,
                                   @Field("id") long id,
                                   @Field("filial.item.id") int filial_id,
                                   @Field("status") int status,
                                   @Field("data") String data,
                                   @Field("errmess") String errmess);

    //Запрос последней команды для расписания
    @FormUrlEncoded
    @POST
    Call<CommandResponse> getLastScheduleCommand(@Url String url, @Field("type") String type);

    //Запрос расписания
    @GET
    Call<GetScheduleResponse> getScheduleCommand(@Url String url);

    //Отправка рассписание в production - внесение изменений в расписании  FM Player
    @POST
    Call<PublishScheduleResponse> publishScheduleCommand(@Url String url);

    //Изменение параметров рассписания  FM Player
    @Multipart
    @POST
    Call<ChangeScheduleResponse> changeScheduleCommand(@Url String url,
                                                       @Part("json_schedule") RequestBody file,
                                                       @Part("json_settings") RequestBody settings);


    //Запрос объявлений в расписании  FM Player
    @FormUrlEncoded
    @POST
    Call<AdAnnounceResponse> getAnnounceSchedule(@Url String url, @Field("days") int days);

    /**
     * Overload that adds a date form field to the days count; the date string is sent exactly as
     * the caller formats it, and a null date is omitted, which gives the same form as the shorter
     * overload.
     */
    @FormUrlEncoded
    @POST
    Call<AdAnnounceResponse> getAnnounceSchedule(@Url String url, @Field("days") int days, @Field("date") String date);

    /**
     * GET used to reach the server; the long value is appended as a query such as time=12345. The
     * raw body is returned so the caller decides what counts as a reply, and it must be closed to
     * release the connection.
     */
    @GET
    Call<ResponseBody> pingRemoteFmServer(@Url String url,
                                          @Query("time") long value);

    /**
     * GET for the settings list, mapped onto SettingsResponse.
     */
    @GET
    Call<SettingsResponse> getSettingsList(@Url String url);

    /**
     * GET whose reply is read only into the common BaseResponse shape; there are no parameters
     * beyond what the address carries.
     */
    @GET
    Call<BaseResponse> getSettingsClean(@Url String url);
}
