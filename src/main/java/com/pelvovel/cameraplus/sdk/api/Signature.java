/*
 * Produces a SHA-1 hex digest over the secret, a random 16-character nonce and the creation time
 * in milliseconds. Nonce and timestamp are fixed per instance, so they must be sent together with
 * this instance's value.
 */
package com.pelvovel.cameraplus.sdk.api;

import com.pelvovel.cameraplus.sdk.util.StringUtils;

import java.security.MessageDigest;

public class Signature
{
    private static final int NONCE_LENGTH = 16;

    private String value;
    private String nonce = StringUtils.createRandomString(NONCE_LENGTH);
    private long timestamp = System.currentTimeMillis();

    /**
     * Field initializers run before this body, so nonce and timestamp are already set when
     * generate reads them.
     */
    public Signature(String secret)
    {
        this.value = generate(secret);
    }

    private String generate(String secret)
    {
        try
        {
            String message = secret + nonce + timestamp;
            MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            byte[] result = mDigest.digest(message.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte aResult : result)
            {
                // Each byte is masked to 0..255 and offset by 0x100, so it prints as three hex
                // digits; the first is dropped. For example, byte 0x0A gives 266, then "10a", then
                // "0a".
                sb.append(Integer.toString((aResult & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String getNonce()
    {
        return nonce;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public String getValue()
    {
        return value;
    }

}
