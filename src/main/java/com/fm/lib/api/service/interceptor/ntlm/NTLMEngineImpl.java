/*
 * Builds the client side of an NTLM handshake. generateType1Msg makes the opening negotiate token,
 * and generateType3Msg answers the server's base64 challenge with the authenticate token computed
 * from the credentials. Both return base64 text for the header, and jcifs does the message layout
 * and hashing.
 */
package com.fm.lib.api.service.interceptor.ntlm;

import java.io.IOException;
import java.util.Base64;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * NTLM tokens built by jcifs' NTLMSSP messages, base64 encoded for the "NTLM " header.
 */
public class NTLMEngineImpl implements NTLMEngine {

    /**
     * Negotiation flags offered in the first message: 56- and 128-bit keys, NTLM2 session
     * security, always-sign, a request for the target name, and both OEM and Unicode strings,
     * leaving the server to pick the charset.
     */
    private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56
            | NtlmFlags.NTLMSSP_NEGOTIATE_128
            | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2
            | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
            | NtlmFlags.NTLMSSP_REQUEST_TARGET
            | NtlmFlags.NTLMSSP_NEGOTIATE_OEM
            | NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE;

    @Override
    public String generateType1Msg(String domain, String workstation) {
        Type1Message type1Message = new Type1Message(TYPE_1_FLAGS, domain, workstation);
        return Base64.getEncoder().encodeToString(type1Message.toByteArray());
    }

    @Override
    public String generateType3Msg(String username, String password, String domain, String workstation, String challenge) {
        try {
            Type2Message type2Message = new Type2Message(Base64.getDecoder().decode(challenge));
            // The Type 3 reply reuses the flags the server chose in its challenge, not
            // TYPE_1_FLAGS.
            int flags = type2Message.getFlags();
            Type3Message type3Message = new Type3Message(type2Message, password, domain, username, workstation, flags);
            return Base64.getEncoder().encodeToString(type3Message.toByteArray());
        } catch (IOException e) {
            // A challenge that decodes but does not parse as a Type 2 message surfaces as
            // IllegalArgumentException; invalid base64 already throws that from decode.
            throw new IllegalArgumentException("Invalid NTLM challenge", e);
        }
    }
}
