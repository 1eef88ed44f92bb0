/*
 * Decodes the Base64 token that generateType1Msg returns for a domain and host. It then checks
 * that the first eight bytes are the NTLMSSP signature ending in a zero byte and that the next
 * byte is message type 1.
 */
package com.fm.lib.api.service.interceptor.ntlm;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class NTLMEngineImplTest {

    @Test
    public void typeOneTokenIsABase64NtlmsspNegotiateMessage() {
        byte[] token = Base64.getDecoder().decode(new NTLMEngineImpl().generateType1Msg("DOMAIN", "HOST"));
        assertArrayEquals("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(token, 8));
        assertEquals(1, token[8]);
    }
}
