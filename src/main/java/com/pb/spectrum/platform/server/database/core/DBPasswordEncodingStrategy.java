package com.pb.spectrum.platform.server.database.core;

import com.g1.cdq.util.security.ColumnEncryptor;

/**
 * Password strategy backed by the shared ColumnEncryptor instance. decode must reverse encode for
 * stored values to be readable.
 */
public class DBPasswordEncodingStrategy implements PasswordEncodingStrategy {
    private ColumnEncryptor encryption;

    public DBPasswordEncodingStrategy() {
        encryption = ColumnEncryptor.getInstance();
    }

    /**
     * Translate the decoded string into the encoded.
     *
     * @param decodedString
     * @return encoded string
     */
    @Override
    public String encode(String decodedString) {
        return encryption.encrypt(decodedString);
    }

    /**
     * Translate the encoded string into the decoded.
     *
     * @param encodedString
     * @return decoded string
     */
    @Override
    public String decode(String encodedString) {
        return encryption.decrypt(encodedString);
    }

}
