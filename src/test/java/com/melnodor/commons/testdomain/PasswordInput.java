/*
 * Input bean mapped onto the library's User entity. The password and its history both pass through
 * a transformer, one named by the short key "md5" and the other by a fully qualified class name.
 */
package com.melnodor.commons.testdomain;

import com.melnodor.commons.data.EntityMapping;
import com.melnodor.commons.data.FieldMapping;

@EntityMapping("com.melnodor.commons.domain.User")
public class PasswordInput {

    @FieldMapping
    public String username;

    @FieldMapping(transformer = "md5")
    public String password;

    @FieldMapping(value = "passwordHistory", transformer = "com.melnodor.commons.data.MD5HashTransformer")
    public String history;
}
