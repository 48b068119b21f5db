package com.dorbefen.locationmanager.crypto;

/**
 * The name under which SettingsUtils calls the crypto package's decoders, decryptString and
 * decryptStringAlt, which TemplateRenderer holds.
 */
class StringDecoder extends TemplateRenderer {
    private StringDecoder() {
        super(null);
    }
}
