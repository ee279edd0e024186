package com.talrobex.dualspaceprox.pkgmgr.startup;

/**
 * The splash screen registers one with NetworkManager at each start; it carries no data.
 */
public class StartupMonitor {
}
