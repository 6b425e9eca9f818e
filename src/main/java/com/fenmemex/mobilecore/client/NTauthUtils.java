package com.fenmemex.mobilecore.client;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * NTLM messages for the "Negotiate"/"NTLM" authentication of NetInteract, base64 encoded for the
 * Authorization header: the type 1 (negotiate) message and the type 3 (authenticate) answer to the
 * server's type 2 challenge.
 */
public class NTauthUtils {

    private static final int TYPE1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE
            | NtlmFlags.NTLMSSP_NEGOTIATE_OEM
            | NtlmFlags.NTLMSSP_REQUEST_TARGET
            | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM
            | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
            | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2;

    public static String generateType1Msg(String domain, String workstation) {
        Type1Message type1 = new Type1Message(TYPE1_FLAGS, domain, workstation);
        return Base64.encode(type1.toByteArray());
    }

    public static String generateType3Msg(String username, String password, String domain,
                                          String workstation, String challenge) throws IOException {
        Type2Message type2 = new Type2Message(Base64.decode(challenge));
        Type3Message type3 = new Type3Message(type2, password, domain, username, workstation,
                Type3Message.getDefaultFlags(type2));
        return Base64.encode(type3.toByteArray());
    }
}
