package com.talrobex.dualspaceprox.util;

import java.util.regex.Pattern;

/**
 * Syntax check for the recovery email: local part, "@", and a domain with at least one dot.
 */
public class EmailValidator {

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public boolean isValid(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
