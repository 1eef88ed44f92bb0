/*
 * Produces the two NTLM handshake messages: a type 1 negotiation message and a type 3 answer to
 * the challenge.
 */
package com.fm.lib.api.service.interceptor.ntlm;

public interface NTLMEngine {
    String generateType1Msg(String domain, String workstation);
    String generateType3Msg(String username,
                            String password,
                            String domain,
                            String workstation,
                            String challenge);
}
