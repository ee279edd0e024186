package com.talrobex.dualspaceprox.permission;

/**
 * Texts of the rationale dialog shown after a runtime permission is denied.
 */
public class PermissionMessage {
    public String message;
    public String negativeText;
    public String positiveText;
}
