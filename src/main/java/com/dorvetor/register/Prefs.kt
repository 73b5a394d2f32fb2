/*
 * Keeps register settings as typed properties over one private SharedPreferences file. Each getter
 * reads its key with a default, and each setter saves at once through apply, so the only state
 * kept in the object is the preferences handle. Some setters clean up their input before saving
 * it.
 */
package com.dorvetor.register

import android.content.Context
import android.content.SharedPreferences

/**
 * Register settings, kept in the "register" shared preferences.
 */
class Prefs(context: Context) {

    private val sp = context.getSharedPreferences("register", Context.MODE_PRIVATE)

    /**
     * The setter trims whitespace and then trailing slashes, so " host/api/ " is saved as
     * "host/api". The getter falls back to DEFAULT_URL when nothing is stored.
     */
    var baseUrl: String
        get() = sp.getString("baseUrl", DEFAULT_URL) ?: DEFAULT_URL
        set(v) { sp.edit().putString("baseUrl", v.trim().trimEnd('/')).apply() }

    var customerScreen: Boolean
        get() = sp.getBoolean("customerScreen", true)
        set(v) { sp.edit().putBoolean("customerScreen", v).apply() }

    var printerConnection: String
        get() = sp.getString("printerConnection", "usb") ?: "usb"
        set(v) { sp.edit().putString("printerConnection", if (v == "network") "network" else "usb").apply() }

    var printerHost: String
        get() = sp.getString("printerHost", "") ?: ""
        set(v) { sp.edit().putString("printerHost", v.trim()).apply() }

    /**
     * No range check is made here. ReceiptPrinter.print passes this value unchanged as the socket
     * port.
     */
    var printerPort: Int
        get() = sp.getInt("printerPort", 9100)
        set(v) { sp.edit().putInt("printerPort", v).apply() }

    var paperColumns: Int
        get() = sp.getInt("paperColumns", 48)
        set(v) { sp.edit().putInt("paperColumns", v).apply() }

    /** Which ESC/POS drawer-kick connector to pulse. */
    var drawerPin: Int
        get() = sp.getInt("drawerPin", 0)
        set(v) { sp.edit().putInt("drawerPin", v).apply() }

    var configured: Boolean
        get() = sp.getBoolean("configured", false)
        set(v) { sp.edit().putBoolean("configured", v).apply() }

    var revision: Int
        get() = sp.getInt("revision", 0)
        set(v) { sp.edit().putInt("revision", v).apply() }

    companion object {
        // Used until a different address is saved in Register settings.
        const val DEFAULT_URL = "https://app.pos-register.example"
    }
}
