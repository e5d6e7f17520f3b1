package com.solmevia.push.sdk;

public final class R {
    private R() {
    }
}
