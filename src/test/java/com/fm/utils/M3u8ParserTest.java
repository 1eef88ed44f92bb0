/*
 * Tests M3u8Parser on one sample playlist: parsing bytes into chunks and timed segments, refusing
 * data that is no playlist, and rewriting an encrypted playlist so that chunk URLs point at a
 * local renderer. CacheUtils then splits such URLs back into track and chunk. The sample holds a
 * CRLF, an empty line, an #EXTINF title and a query string, so every test covers those cases too.
 */
package com.fm.utils;

import com.fm.core.M3u8Holder;
import com.fm.core.OneTsFile;
import com.fm.libcore4all.core.AppLoggerSystemOut;
import com.fm.libcore4all.core.EncryptionKeyFtParam;
import com.fm.libcore4all.utils.EncryptUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class M3u8ParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three chunks: an md5 in the file name in upper case, an md5 in the query, and none at all;
     * their durations are 10, 9.5 and 4.25 seconds.
     */
    private static final String PLAYLIST = "#EXTM3U\r\n"
            + "#EXT-X-VERSION:3\n"
            + "#EXT-X-TARGETDURATION:10\n"
            + "#EXTINF:10.0,\n"
            + "http://cdn.local/a/AABBCCDDEEFF00112233445566778899.ts\n"
            + "#EXTINF:9.5,second part\n"
            + "http://cdn.local/a/chunk_2.ts?md5=00112233445566778899aabbccddeeff&x=1\n"
            + "\n"
            + "#EXTINF:4.25,\n"
            + "http://cdn.local/a/chunk_3.ts\n"
            + "#EXT-X-ENDLIST\n";

    private final M3u8Parser parser = new M3u8Parser(new AppLoggerSystemOut());

    @Test
    public void parsesChunksSegmentsAndHashes() {
        M3u8Holder holder = parser.parseByteArrayAsSafe(PLAYLIST.getBytes(StandardCharsets.UTF_8));

        assertEquals(3, holder.getTsFiles().size());
        OneTsFile first = holder.getTsFiles().get(0);
        assertEquals("http://cdn.local/a/AABBCCDDEEFF00112233445566778899.ts", first.getUrl());
        assertEquals("AABBCCDDEEFF00112233445566778899.ts", first.getShortFileName());
        // md5 from the file name (lower case), from the query, or none
        assertEquals("aabbccddeeff00112233445566778899", first.getMd5hash());
        assertEquals("chunk_2.ts", holder.getTsFiles().get(1).getShortFileName());
        assertEquals("00112233445566778899aabbccddeeff", holder.getTsFiles().get(1).getMd5hash());
        assertNull(holder.getTsFiles().get(2).getMd5hash());

        // segment start = sum of the #EXTINF durations before it
        assertEquals(0L, holder.getMediaSegments().get(0).startPositionMsec);
        assertEquals(10_000L, holder.getMediaSegments().get(1).startPositionMsec);
        // Worked: the first segment starts at 0; 10.0 s gives 10 000 ms; 10.0 + 9.5 = 19.5 s gives
        // 19 500 ms; the last duration, 4.25 s, is 4 250 ms.
        assertEquals(19_500L, holder.getMediaSegments().get(2).startPositionMsec);
        assertEquals(4_250L, holder.getMediaSegments().get(2).durationMsec);
        assertEquals("http://cdn.local/a/chunk_3.ts", holder.getMediaSegments().get(2).url);
    }

    @Test
    public void refusesDataThatIsNoPlaylist() {
        assertNull(parser.parseByteArrayAsSafe("<html>404</html>".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void rendererPlaylistPointsAtTrackChunks() throws Throwable {
        EncryptionKeyFtParam keys = EncryptUtils.getInstance().generateNewEncryptionKeyFtParam();
        File file = tmp.newFile("t.m3u8");
        // The playlist is stored encrypted, so parseReplacePath must decrypt it with the same keys
        // before rewriting.
        Files.write(file.toPath(), EncryptUtils.getInstance().encrypt(PLAYLIST.getBytes(StandardCharsets.UTF_8), keys));

        String rendered = parser.parseReplacePath(new AppLoggerSystemOut(), file, "http://127.0.0.1:8080/renderer/", "trk-1_a", keys);

        String[] lines = rendered.split("\n");
        assertEquals("#EXTM3U", lines[0]);
        String chunkUrl = "http://127.0.0.1:8080/renderer/trk-1_a~chunk_2.ts";
        // Index 6 is the second chunk: it follows the header, now without its \r, and the three
        // tags, the first URL and the titled #EXTINF. Each chunk URL becomes base URL + track
        // ident + ~ + short name, with the query dropped.
        assertEquals(chunkUrl, lines[6]);

        // the renderer finds the track and the chunk again from such a URL
        CacheUtils cacheUtils = CacheUtils.getInstance();
        assertEquals("trk-1_a", cacheUtils.getTrackIdentByUri(chunkUrl));
        // The ~ separator lets cutTrackIdentFromShortFileName strip the track part and keep
        // chunk_2.ts. getTrackIdentByUri reads trk-1_a from chunk and .m3u8 URLs alike, underscore
        // included.
        assertEquals("chunk_2.ts", cacheUtils.cutTrackIdentFromShortFileName(M3u8Parser.parseShortFileNameByTsUrl(chunkUrl)));
        assertEquals("trk-1_a", cacheUtils.getTrackIdentByUri("http://127.0.0.1:8080/renderer/trk-1_a.m3u8"));
    }
}
