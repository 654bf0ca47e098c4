package com.pb.spectrum.platform.server.database.core;

import org.springframework.beans.factory.FactoryBean;

/**
 * Spring factory bean that exposes the database password as a String, decoding it first when a
 * strategy is configured.
 */
public class DBPasswordFactoryBean implements FactoryBean {

    private String encodedPassword;
    private PasswordEncodingStrategy encodingStrategy;

    /** set the raw password.
     *  will be decrypted and then assigned to driver
     *
     * @param encodedPassword
     */
    public void setEncodedPassword(String encodedPassword) {
        this.encodedPassword = encodedPassword;
    }

    /**
     * Set the strategy to be used to decode the password
     */
    public void setEncodingStrategy(PasswordEncodingStrategy encodingStrategy) {
        this.encodingStrategy = encodingStrategy;
    }

    /**
     * Method decodes the password and sets the password to the driver
     */
    @Override
    public Object getObject() throws Exception {
        //decrypt the encoded string if a strategy has been defined, else set the password as it is
        return encodingStrategy != null
                ? encodingStrategy.decode(encodedPassword)
                : encodedPassword;
    }

    @Override
    public Class getObjectType() {
        return String.class;
    }

    //singleton object
    @Override
    public boolean isSingleton() {
        return true;
    }
}
